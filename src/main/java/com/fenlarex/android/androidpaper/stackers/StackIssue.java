package com.fenlarex.android.androidpaper.stackers;

import com.fenlarex.android.services.contentmanager.Issue;

import java.util.Calendar;

/**
 * An issue with the parts of its cover date that label its stack: month 0-11, year, century
 * (1900 for 1985) and decade within the century (80 for 1985).
 */
public class StackIssue
{
	public Issue issue;
	public int month;
	public int year;
	public int decade;
	public int century;

	public StackIssue(Issue issue)
	{
		this.issue = issue;

		Calendar c = Calendar.getInstance();
		c.setTime(issue.getCoverDate());
		month = c.get(Calendar.MONTH);
		year = c.get(Calendar.YEAR);
		century = year / 100 * 100;
		decade = year % 100 / 10 * 10;
	}
}
