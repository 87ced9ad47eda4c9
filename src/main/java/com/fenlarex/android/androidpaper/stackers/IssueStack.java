package com.fenlarex.android.androidpaper.stackers;

import java.util.Date;
import java.util.List;

/**
 * One cell of the issues grid: a single issue (type 0) or the issues of one month (1), year (2),
 * decade (3) or century (4), newest first. dateFrom is the later bound of the range it covers
 * and dateTo the earlier; both are the cover date for a single issue.
 */
public class IssueStack
{
	public int type;
	public List<StackIssue> issues;
	public Date dateFrom;
	public Date dateTo;
}
