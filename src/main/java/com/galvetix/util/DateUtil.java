package com.galvetix.util;

import com.galvetix.lite.HMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Class DateUtil.
 */
public class DateUtil
{
	
	/** The alDu. */
	private static final ArrayList alDu=new ArrayList();
	
	/** The locale. */
	public final Locale locale;
	
	/** The timezone. */
	public final TimeZone timezone;
	
	/** The calendar. */
	public final Calendar calendar;
	
	/** The hm date format. */
	private HMap hmDateFormat=new HMap();
	
	// 1970-01-01 00:00:00.000
	/**
	 * default format.
	 */
	public static final String DEFAULT_YYYY_MM_DD_HH_MM_SS_SSS="1970-01-01 00:00:00.000";

	/**
	 * Instantiates a new date util.
	 *
	 * @param locale the locale
	 * @param aTimezone the a timezone
	 */
	private DateUtil(Locale locale, TimeZone aTimezone)
	{
		this.locale=locale;
		this.timezone=aTimezone;
		calendar=Calendar.getInstance(locale);
		calendar.setTimeZone(aTimezone);
	}

	/**
	 * Gets the single instance of DateUtil.
	 *
	 * @return single instance of DateUtil
	 */
	public static DateUtil getInstance()
	{
		return getInstance(null, null);
	}
	
	/**
	 * Equals.
	 *
	 * @param obj the obj
	 * @return true, if successful
	 */
	public boolean equals(Object obj)
	{
		final DateUtil other=(DateUtil)obj;
		if(!this.locale.equals(other.locale))
		{
			return false;
		}
		if(!this.timezone.equals(other.timezone))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Gets the single instance of DateUtil.
	 *
	 * @param l the l
	 * @param z the z
	 * @return single instance of DateUtil
	 */
	public synchronized static DateUtil getInstance(Locale l, TimeZone z)
	{
		if(l==null)
		{
			l=Locale.getDefault();
		}
		if(z==null)
		{
			z=TimeZone.getDefault();
		}
		for(int i=0;i<alDu.size();i++)
		{
			final DateUtil d=(DateUtil)alDu.get(i);
			if(d.locale.equals(l)&&d.timezone.equals(z))
			{
				return d;
			}
		}
		final DateUtil d=new DateUtil(l,z);
		alDu.add(d);
		return d;
	}

	/**
	 * Gets the locale.
	 *
	 * @return the locale
	 */
	public Locale getLocale()
	{
		return locale;
	}
	
	/**
	 * Gets the date format.
	 *
	 * @param format the format
	 * @return the date format
	 */
	public synchronized SimpleDateFormat getDateFormat(String format)
	{
		SimpleDateFormat sdf=(SimpleDateFormat)hmDateFormat.get(format);
		if(sdf!=null)
		{
			return sdf;
		}
		else
		{
			sdf=new SimpleDateFormat(format,locale);
			sdf.setTimeZone(timezone);
			hmDateFormat.put(format,sdf);
			return sdf;
		}
	}
	
	/**
	 * Gets the y y y y_ m m_ dd.
	 *
	 * @return the y y y y_ m m_ dd
	 */
	public synchronized SimpleDateFormat getYYYY_MM_DD()
	{
		return getDateFormat("yyyy-MM-dd");
	}

	/**
	 * Gets the yyyymmdd format.
	 *
	 * @return the yyyymmdd format
	 */
	public synchronized SimpleDateFormat getYYYYMMDD()
	{
		return getDateFormat("yyyyMMdd");
	}

	/**
	 * Gets the hh_ mm_ ss_ sss.
	 *
	 * @return the hh_ mm_ ss_ sss
	 */
	public synchronized SimpleDateFormat getHH_MM_SS_SSS()
	{
		return getDateFormat("HH:mm:ss.SSS");
	}

	/**
	 * Gets the y y y y_ m m_ dd_ hh_ mm_ ss_ sss.
	 *
	 * @return the y y y y_ m m_ dd_ hh_ mm_ ss_ sss
	 */
	public synchronized SimpleDateFormat getYYYY_MM_DD_HH_MM_SS_SSS()
	{
		return getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/**
	 * Gets the y y y y_ m m_ dd_ hh_ mm_ ss.
	 *
	 * @return the y y y y_ m m_ dd_ hh_ mm_ ss
	 */
	public synchronized SimpleDateFormat getYYYY_MM_DD_HH_MM_SS()
	{
		return getDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Gets the hhmm.
	 *
	 * @return the hhmm
	 */
	public synchronized SimpleDateFormat getHHMM()
	{
		return getDateFormat("HHmm");
	}

	/**
	 * Gets the hh mm.
	 *
	 * @return the hh mm
	 */
	public synchronized SimpleDateFormat getHH_MM()
	{
		return getDateFormat("HH:mm");
	}

	/**
	 * Gets the y y y ys m mys dd.
	 *
	 * @return the y y y ys m mys dd
	 */
	public synchronized SimpleDateFormat getYYYYsMMsDD()
	{
		return getDateFormat("yyyy/MM/dd");
	}

	/**
	 * Y y y y_ m m_ d dto yyyymmdd.
	 *
	 * @param s the s
	 * @return the string
	 */
	public synchronized String YYYY_MM_DDtoYYYYMMDD(String s)
	{
		try
		{
			return toYYYYMMDD(getYYYY_MM_DD().parse(s));
		}
		catch(ParseException e)
		{
			return null;
		}
	}

	/**
	 * To yyyymmdd.
	 *
	 * @param t the t
	 * @return the string
	 */
	public synchronized String toYYYYMMDD(Date t)
	{
		if(t==null)
		{
			return null;
		}
		return getYYYYMMDD().format(t);
	}

	/**
	 * From yyyymmdd.
	 *
	 * @param x the x
	 * @return the date
	 */
	public synchronized Date fromYYYYMMDD(String x)
	{
		try
		{
			return getYYYYMMDD().parse(x);
		}
		catch(ParseException e)
		{
			return null;
		}
	}

	/**
	 * To hh_ mm_ ss_ sss.
	 *
	 * @param t the t
	 * @return the string
	 */
	public synchronized String toHH_MM_SS_SSS(Date t)
	{
		if(t==null)
		{
			return null;
		}
		return getHH_MM_SS_SSS().format(t);
	}

	/**
	 * To y y y y_ m m_ dd_ hh_ mm_ ss_ sss.
	 *
	 * @param t the t
	 * @return the string
	 */
	public synchronized String toYYYY_MM_DD_HH_MM_SS_SSS(Date t)
	{
		if(t==null)
		{
			return null;
		}
		return getYYYY_MM_DD_HH_MM_SS_SSS().format(t);
	}

	/**
	 * To y y y y_ m m_ dd_ hh_ mm_ ss.
	 *
	 * @param t the t
	 * @return the string
	 */
	public synchronized String toYYYY_MM_DD_HH_MM_SS(Date t)
	{
		if(t==null)
		{
			return null;
		}
		return getYYYY_MM_DD_HH_MM_SS().format(t);
	}

	/**
	 * To y y y y_ m m_ dd.
	 *
	 * @param t the t
	 * @return the string
	 */
	public synchronized String toYYYY_MM_DD(Date t)
	{
		if(t==null)
		{
			return null;
		}
		return getYYYY_MM_DD().format(t);
	}

	/**
	 * From y y y y_ m m_ dd.
	 *
	 * @param s the s
	 * @return the date
	 */
	public synchronized Date fromYYYY_MM_DD(String s)
	{
		try
		{
			return getYYYY_MM_DD().parse(s);
		}
		catch(ParseException e)
		{
			return null;
		}
	}

	/**
	 * From y y y y_ m m_ dd_ hh_ mm_ ss_ sss.
	 *
	 * @param ts the ts
	 * @return the date
	 */
	public synchronized Date fromYYYY_MM_DD_HH_MM_SS_SSS(String ts)
	{
		try
		{
			if(ts.length()<DEFAULT_YYYY_MM_DD_HH_MM_SS_SSS.length())
			{
				final StringBuilder sb=new StringBuilder(DEFAULT_YYYY_MM_DD_HH_MM_SS_SSS.length());
				sb.append(ts).append(DEFAULT_YYYY_MM_DD_HH_MM_SS_SSS.substring(ts.length()));
				ts=sb.toString();
			}
			return getYYYY_MM_DD_HH_MM_SS_SSS().parse(ts);
		}
		catch(ParseException e)
		{
			return null;
		}
	}

	/**
	 * Yyyymmdd dto y y y y_ m m_ dd.
	 *
	 * @param s the s
	 * @return the string
	 */
	public synchronized String YYYYMMDDtoYYYY_MM_DD(String s)
	{
		try
		{
			return getYYYY_MM_DD().format(getYYYYMMDD().parse(s));
		}
		catch(ParseException e)
		{
			return null;
		}
	}

	/**
	 * Add hour.
	 *
	 * @param t the t
	 * @param h the h
	 * @return the date
	 */
	public Date addHour(Date t, long h)
	{
		return new Date(t.getTime()+(h*60*60*1000));
	}

	/**
	 * Adds the date.
	 *
	 * @param t the t
	 * @param date the date
	 * @return the date
	 */
	public Date addDate(Date t, long date)
	{
		return new Date(t.getTime()+(date*24*60*60*1000));
	}

	/**
	 * Adds the date y y_ m m_ dd.
	 *
	 * @param s the s
	 * @param d the d
	 * @return the string
	 */
	public synchronized String addDateYY_MM_DD(String s, long d)
	{
		final Date t=fromYYYY_MM_DD(s);
		if(t==null)
		{
			return null;
		}
		// Calendar days, not 24-hour steps, so a day that is 25 hours long still counts once.
		calendar.setTime(t);
		calendar.add(Calendar.DAY_OF_MONTH,(int)d);
		return toYYYY_MM_DD(calendar.getTime());
	}

	/**
	 * H h_ m mt o hhmm.
	 *
	 * @param h the h
	 * @param m the m
	 * @return the string
	 */
	public String HH_MM_to_HHMM(String h, String m)
	{
		try
		{
			int hh=StringUtil.parseInt(h);
			int mm=StringUtil.parseInt(m);

			if(hh<0||hh>23)
			{
				return null;
			}
			if(mm<0||mm>59)
			{
				return null;
			}
			
			String sHH=(hh<=9)?"0":"";
			sHH+=hh;
			
			String sMM=(mm<=9)?"0":"";
			sMM+=mm;

			return sHH+sMM;
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * To hh_mm.
	 *
	 * @param t the t
	 * @return the string
	 */
	public synchronized String toHH_MM(Date t)
	{
		return getHH_MM().format(t);
	}

	/**
	 * To hhmm.
	 *
	 * @param t the t
	 * @return the string
	 */
	public synchronized String toHHMM(Date t)
	{
		return getHHMM().format(t);
	}

	/**
	 * To date.
	 *
	 * @param t the t
	 * @return the date
	 */
	public synchronized Date toDate(Date t)
	{
		// /////////////////////////////////////////////////////////////////////////////////////////////////////
		// mm/dd 00:00:00
		// /////////////////////////////////////////////////////////////////////////////////////////////////////
		calendar.setTime(t);
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		return calendar.getTime();
	}
	
	/**
	 * To date.
	 *
	 * @param t the t
	 * @return the long
	 */
	public synchronized long toDate(long t)
	{
		// /////////////////////////////////////////////////////////////////////////////////////////////////////
		// mm/dd 00:00:00
		// /////////////////////////////////////////////////////////////////////////////////////////////////////
		calendar.setTimeInMillis(t);
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Adds the month.
	 *
	 * @param t the t
	 * @param m the m
	 * @return the date
	 */
	public synchronized Date addMonth(Date t, int m)
	{
		calendar.setTime(t);
		calendar.add(Calendar.MONTH,m);
		return calendar.getTime();
	}

	/**
	 * Gets the year.
	 *
	 * @param t the t
	 * @return the year
	 */
	public synchronized int getYear(Date t)
	{
		calendar.setTime(t);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Gets the month.
	 *
	 * @param t the t
	 * @return the month
	 */
	public synchronized int getMonth(Date t)
	{
		calendar.setTime(t);
		return calendar.get(Calendar.MONTH);
	}

	/**
	 * Gets the day of month.
	 *
	 * @param t the t
	 * @return the day of month
	 */
	public synchronized int getDayOfMonth(Date t)
	{
		calendar.setTime(t);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Gets the hour of day.
	 *
	 * @param t the t
	 * @return the hour of day
	 */
	public synchronized int getHourOfDay(Date t)
	{
		calendar.setTime(t);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * To date.
	 *
	 * @param y the y
	 * @param m the m
	 * @param d the d
	 * @return the date
	 */
	public synchronized Date toDate(int y, int m, int d)
	{
		calendar.setTimeInMillis(0L);
		calendar.set(Calendar.YEAR,y);
		calendar.set(Calendar.MONTH,m);
		calendar.set(Calendar.DAY_OF_MONTH,d);
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		return calendar.getTime();
	}

	/**
	 * Gets the time of today.
	 *
	 * @param now the now
	 * @param hh the hh
	 * @param mm the mm
	 * @return the time of today
	 */
	public synchronized long getTimeOfToday(long now, int hh, int mm)
	{
		calendar.setTimeInMillis(now);
		calendar.set(Calendar.HOUR_OF_DAY,hh);
		calendar.set(Calendar.MINUTE,mm);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Gets the time of today plus days.
	 *
	 * @param now the now
	 * @param date the date
	 * @param hh the hh
	 * @param mm the mm
	 * @return the time of today plus days
	 */
	public synchronized long getTimeOfTodayPlusDays(long now, int date, int hh, int mm)
	{
		calendar.setTimeInMillis(now);
		calendar.add(Calendar.DAY_OF_MONTH,date);
		calendar.set(Calendar.HOUR_OF_DAY,hh);
		calendar.set(Calendar.MINUTE,mm);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Gets the day of week.
	 *
	 * @param t the t
	 * @return the day of week
	 */
	public synchronized int getDayOfWeek(Date t)
	{
		calendar.setTime(t);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Gets the day of week in month.
	 *
	 * @param t the t
	 * @return the day of week in month
	 */
	public synchronized int getDayOfWeekInMonth(Date t)
	{
		calendar.setTime(t);
		return calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
	}

	/**
	 * Sec to time string.
	 *
	 * @param sec the sec
	 * @return the string
	 */
	public String secToTimeString(int sec)
	{
		final int hh=sec/3600;
		final int mm=(sec%3600)/60;
		final int ss=sec%60;

		final StringBuilder sb=new StringBuilder(8);
		addStrBuf2Digit(sb,hh);
		sb.append(':');
		addStrBuf2Digit(sb,mm);
		sb.append(':');
		addStrBuf2Digit(sb,ss);
		return sb.toString();
	}

	/**
	 * Adds the str buf2 digit.
	 *
	 * @param sb the sb
	 * @param x the x
	 */
	private static void addStrBuf2Digit(StringBuilder sb, int x)
	{
		if(x<10)
		{
			sb.append('0').append(x);
		}
		else
		{
			sb.append(x);
		}
	}

	/**
	 * Converts milliseconds to seconds.
	 *
	 * @param l the l
	 * @return the long
	 */
	public long utc(long l)
	{
		return l/1000L;
	}
	
	/**
	 * From utc.
	 *
	 * @param l the l
	 * @return the long
	 */
	public long fromUTC(long l)
	{
		return l*1000L;
	}
	
	/**
	 * The Main method.
	 *
	 * @param args the command-line arguments
	 */
	public static void main(String[] args)
	{
		System.exit(0);
	}
}
