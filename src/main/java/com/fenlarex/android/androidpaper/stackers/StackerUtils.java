package com.fenlarex.android.androidpaper.stackers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stacks issues by cover date, relative to now: an issue of now's month or the month before stays
 * alone; an older one of now's year joins its month's stack, one of now's decade its year's, one
 * of now's century its decade's, and any older one its century's. A stack's range stops before
 * that recent window, so it never holds the single issues shown beside it.
 * <p>
 * Only issues within from (the later bound) and to (the earlier) are stacked, and no stack is
 * coarser than one level below the smallest period holding that range: the list opened for a
 * month, year, decade or century stack shows its single issues, months, years or decades.
 */
public class StackerUtils
{
	// Length of a stack's period, in months for a month stack and years for the others
	private static final int[] PERIODS = { 0, 1, 1, 10, 100 };

	public static List<IssueStack> stackIssues(List<StackIssue> issues, Date from, Date to, Date now)
	{
		int maxType = 0;
		while (maxType < 4 && !samePeriod(from, to, maxType + 1))
			maxType++;

		Calendar recent = start(now, 1);
		recent.add(Calendar.MONTH, -1);

		List<IssueStack> stacks = new ArrayList<IssueStack>();
		Map<String, IssueStack> grouped = new HashMap<String, IssueStack>();
		for (StackIssue si : issues)
		{
			Date date = si.issue.getCoverDate();
			if (date.after(from) || date.before(to))
				continue;

			int type = 0;
			if (date.before(recent.getTime()))
			{
				type = 1;
				while (type < 4 && !samePeriod(date, now, type + 1))
					type++;
			}
			type = Math.min(type, maxType);

			// A single issue has no key, so it always gets a stack of its own
			String key = type == 0 ? null : type + ":" + start(date, type).getTimeInMillis();
			IssueStack stack = grouped.get(key);
			if (stack == null)
			{
				stack = new IssueStack();
				stack.type = type;
				stack.issues = new ArrayList<StackIssue>();
				stack.dateFrom = date;
				stack.dateTo = date;
				if (type > 0)
				{
					Calendar c = start(date, type);
					stack.dateTo = c.getTime();
					c.add(type == 1 ? Calendar.MONTH : Calendar.YEAR, PERIODS[type]);
					stack.dateFrom = new Date(Math.min(c.getTimeInMillis(), recent.getTimeInMillis()) - 1);
					grouped.put(key, stack);
				}
				stacks.add(stack);
			}
			stack.issues.add(si);
		}
		return stacks;
	}

	private static boolean samePeriod(Date a, Date b, int type)
	{
		return start(a, type).getTimeInMillis() == start(b, type).getTimeInMillis();
	}

	/**
	 * The first instant of the month, year, decade or century (type 1 to 4) holding date.
	 */
	private static Calendar start(Date date, int type)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		c.clear();
		c.set(year - (type < 3 ? 0 : year % PERIODS[type]), type == 1 ? month : 0, 1);
		return c;
	}
}
