/*
 * Checks how StackerUtils.stackIssues groups issues by cover date. The arguments are the issues,
 * the newest bound, the oldest bound and "now". Judging by the expected results, type 0 is a
 * recent month on its own, and types 1 to 4 are month, year, decade and century stacks. A stack's
 * dateFrom is its newer bound, 1 ms before the next period starts, and dateTo is its older bound.
 * Passing a stack's own bounds back in breaks it into stacks exactly one type lower, holding the
 * same issues in the same order. A fixed NOW keeps every expectation independent of the real
 * clock.
 */
package com.fenlarex.android.androidpaper.stackers;

import static org.junit.Assert.assertEquals;

import com.fenlarex.android.services.contentmanager.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StackerUtilsTest
{
	private static final Date NOW = date(2025, 6, 15);
	/**
	 * Older than every test cover, so the top-level call covers all issues.
	 */
	private static final Date EARLIEST = date(1500, 1, 1);

	private static Date date(int year, int month, int day)
	{
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so each date falls exactly at local midnight. Calendar
		// months are 0-based, hence month - 1.
		c.clear();
		c.set(year, month - 1, day);
		return c.getTime();
	}

	private static Date before(Date date)
	{
		// Same form as a stack's newer bound, e.g. 2025-04-01 minus 1 ms for the March stack.
		return new Date(date.getTime() - 1);
	}

	private static List<StackIssue> issues(Date... covers)
	{
		List<StackIssue> issues = new ArrayList<StackIssue>();
		for (Date d : covers)
			issues.add(new StackIssue(new Issue(issues.size(), "i", 10, null, 1, d, 0, 0, null, 100, null, d, 0, 0, "")));
		return issues;
	}

	// Each stack as type:issue count
	private static String describe(List<IssueStack> stacks)
	{
		StringBuilder sb = new StringBuilder();
		for (IssueStack s : stacks)
			sb.append(s.type).append(':').append(s.issues.size()).append(' ');
		return sb.toString().trim();
	}

	private static final List<StackIssue> ALL = issues(date(2025, 6, 1), date(2025, 5, 10),
			date(2025, 3, 20), date(2025, 3, 5), date(2023, 7, 1), date(2023, 1, 2),
			date(2012, 4, 4), date(1985, 5, 5), date(1950, 1, 1), date(1890, 2, 2));

	@Test
	public void stacksByAgeWithRangeBounds()
	{
		List<IssueStack> stacks = StackerUtils.stackIssues(ALL, NOW, EARLIEST, NOW);

		// This month and the last alone; March of this year, 2023, the 2010s, the 1900s, the 1800s
		assertEquals("0:1 0:1 1:2 2:2 3:1 4:2 4:1", describe(stacks));
		assertEquals(date(2025, 6, 1), stacks.get(0).dateFrom);
		assertEquals(date(2025, 6, 1), stacks.get(0).dateTo);
		// March 2025 spans from 1 ms before April down to March 1; both March issues sit in it,
		// newest first.
		assertEquals(before(date(2025, 4, 1)), stacks.get(2).dateFrom);
		assertEquals(date(2025, 3, 1), stacks.get(2).dateTo);
		assertEquals(before(date(2024, 1, 1)), stacks.get(3).dateFrom);
		assertEquals(date(2010, 1, 1), stacks.get(4).dateTo);
		assertEquals(before(date(2000, 1, 1)), stacks.get(5).dateFrom);
		assertEquals(date(1900, 1, 1), stacks.get(5).dateTo);
		assertEquals(ALL.get(2), stacks.get(2).issues.get(0));
	}

	@Test
	public void nestedRangeBreaksDownOneLevel()
	{
		// Type-0 stacks are single months and are not broken down any further.
		for (IssueStack stack : StackerUtils.stackIssues(ALL, NOW, EARLIEST, NOW))
		{
			if (stack.type == 0)
				continue;
			List<StackIssue> nestedIssues = new ArrayList<StackIssue>();
			for (IssueStack nested : StackerUtils.stackIssues(ALL, stack.dateFrom, stack.dateTo, NOW))
			{
				assertEquals(stack.type - 1, nested.type);
				nestedIssues.addAll(nested.issues);
			}
			// The nested stacks together must hold exactly the parent's issues, in the same order.
			assertEquals(stack.issues, nestedIssues);
		}
		// The 1900s stack breaks into the 1980s and the 1950s; the year 2023 breaks into July and
		// January.
		assertEquals("3:1 3:1", describe(StackerUtils.stackIssues(ALL, before(date(2000, 1, 1)), date(1900, 1, 1), NOW)));
		assertEquals("1:1 1:1", describe(StackerUtils.stackIssues(ALL, before(date(2024, 1, 1)), date(2023, 1, 1), NOW)));
	}

	@Test
	public void stackStopsBeforeTheRecentMonths()
	{
		Date now = date(2025, 1, 15);
		List<StackIssue> all = issues(date(2025, 1, 10), date(2024, 12, 20), date(2024, 10, 5), date(2024, 3, 1));

		List<IssueStack> stacks = StackerUtils.stackIssues(all, now, EARLIEST, now);

		// The two recent months stand alone, so the 2024 year stack holds only October and March.
		assertEquals("0:1 0:1 2:2", describe(stacks));
		// The year stack's newer bound stops 1 ms before December rather than before January 2025,
		// so it does not overlap the recent months.
		assertEquals(before(date(2024, 12, 1)), stacks.get(2).dateFrom);
		assertEquals("1:1 1:1", describe(StackerUtils.stackIssues(all, stacks.get(2).dateFrom, stacks.get(2).dateTo, now)));
	}
}
