/*
 * Computes month and day values from the current system date, and builds a Sunday-first month grid
 * for the current month in CalendarDataList. The grid can start with seven weekday title cells. It
 * then holds the previous month's closing days marked invalid, every day of the current month
 * marked valid, and the next month's opening days, invalid, to finish the last week. Month
 * arguments are 1 to 12 and are resolved within the current year. Each cell is a map with "type"
 * and "value", and date cells also carry "isValid".
 */
package com.talrilia.functions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCalendar {

	/**
	 * 返回上月
	 * @return 上月 1 - 12
	 */
	public int LastMonth() {

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH,-1);
		// Calendar.MONTH is zero-based, hence +1; in January the add rolls back to December,
		// giving 12.
		return calendar.get(Calendar.MONTH) + 1;
	}
	
	/**
	 * 返回本月
	 * @return 本月1 - 12
	 */
	public int CurrentMonth() {

		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.MONTH) + 1;
	}
	
	/**
	 * 返回下月
	 * @return 下月1 - 12
	 */
	public int NextMonth() {
		
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH,1);
		// In December the add rolls forward into January, giving 1.
		return calendar.get(Calendar.MONTH) + 1;
	}
	

	/**
	 * 获取各月最大天数
	 * @param month 月份 1-12
	 * @return 天数
	 */
	public int DaysOfMonth(int month) {
		
		Calendar calendar = Calendar.getInstance();
		// 先设为1日，避免切换月份时因日期溢出进入下一个月
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.MONTH, month-1);
		// The current year is used, so February's length follows whether this year is a leap year.
		return calendar.getActualMaximum(Calendar.DATE);
	}
	
	/**
	 * 获取当前为某月的第几天
	 * @return 日
	 */
	public int CurrentDate(){
		
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.DATE);
		
	}
	
	/**
	 * 获取某月的第一天
	 * @param month 月份 1- 12
	 * @return 日期
	 */
	public Calendar StartDateOfMonth(int month){
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MONTH, month-1);
		calendar.set(Calendar.DATE, 1);
		return calendar;
	}
	
	/**
	 * 获取某月的最后一天
	 * @param month 月份 1- 12
	 * @return 日期
	 */
	public Calendar EndDateOfMonth(int month){
		Calendar calendar = Calendar.getInstance();
		// 先设为1日，避免切换月份时因日期溢出进入下一个月
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.MONTH, month-1);
		calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
		return calendar;
	}
	
	/**
	 * 获取 Calendar 的星期
	 * @param date Calendar
	 * @return 星期 1 - 7
	 */
	public int DateInWeek(Calendar date){
		// The result runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
		return date.get(Calendar.DAY_OF_WEEK);
	}
	

	/**
	 * 获取日历数据 List
	 * @param isNeedTitle 是否需要星期栏
	 * @return List<Map<String,Object>>
	 */
	public List<Map<String,Object>> CalendarDataList(boolean isNeedTitle){
		List<Map<String,Object>> myCalendarDataList = new ArrayList<Map<String,Object>>();
		
		//第一行
		if(isNeedTitle){
			Map<String,Object> myMap1 = new HashMap<String, Object>();
			myMap1.put("type","title");
			// Titles start on Sunday, matching the DAY_OF_WEEK order used to offset the date cells
			// below.
			myMap1.put("value","日");
			
			Map<String,Object> myMap2 = new HashMap<String, Object>();
			myMap2.put("type","title");
			myMap2.put("value","一");
			
			Map<String,Object> myMap3 = new HashMap<String, Object>();
			myMap3.put("type","title");
			myMap3.put("value","二");
			
			Map<String,Object> myMap4 = new HashMap<String, Object>();
			myMap4.put("type","title");
			myMap4.put("value","三");
			
			Map<String,Object> myMap5 = new HashMap<String, Object>();
			myMap5.put("type","title");
			myMap5.put("value","四");
			
			Map<String,Object> myMap6 = new HashMap<String, Object>();
			myMap6.put("type","title");
			myMap6.put("value","五");
			
			Map<String,Object> myMap7 = new HashMap<String, Object>();
			myMap7.put("type","title");
			myMap7.put("value","六");
			
			myCalendarDataList.add(myMap1);
			myCalendarDataList.add(myMap2);
			myCalendarDataList.add(myMap3);
			myCalendarDataList.add(myMap4);
			myCalendarDataList.add(myMap5);
			myCalendarDataList.add(myMap6);
			myCalendarDataList.add(myMap7);
		}
		
		//获取本月第一天为星期几  1 - 7
		int weekInFirstDate = DateInWeek(StartDateOfMonth(CurrentMonth()));
		
		//加载上月的结尾部分
		if (weekInFirstDate != Calendar.SUNDAY) {
			int lastMonthEndDate = DaysOfMonth(LastMonth());// 上月结束天数
			// One filler cell is added per weekday before the 1st. For example, if the 1st is a
			// Wednesday (4) and last month had 30 days, i runs 2, 1, 0, giving 28, 29, 30.
			for (int i = weekInFirstDate - 2; i >= 0; i--) {
				Map<String,Object> myMap= new HashMap<String, Object>();
				myMap.put("type","date");
				// Previous-month values are stored as Integer, while the other date cells hold
				// String values.
				myMap.put("value", lastMonthEndDate - i);
				myMap.put("isValid", false);
				
				myCalendarDataList.add(myMap);
			}
		}
		
		//加载本月日期
		for (int i = 0; i < DaysOfMonth(CurrentMonth()); i++) {
			Map<String,Object> myMap= new HashMap<String, Object>();
			myMap.put("type","date");
			myMap.put("value",String.valueOf(i + 1));
			myMap.put("isValid",true);
			
			myCalendarDataList.add(myMap);
		}
		
		//加载下月开始部分
		int weekInEndDate = DateInWeek(EndDateOfMonth(CurrentMonth()));
		
		// A month ending on Saturday already fills its last week, so no next-month cells are
		// added.
		if(weekInEndDate != Calendar.SATURDAY){
			// For example, a last day on Thursday (5) adds 7 - 5 = 2 cells, "1" and "2".
			for(int i = 0;i < 7-weekInEndDate;i++){
				Map<String,Object> myMap= new HashMap<String, Object>();
				myMap.put("type","date");
				myMap.put("value",String.valueOf(i+1));
				myMap.put("isValid", false);
				
				myCalendarDataList.add(myMap);
			}
		}
		
		
		return myCalendarDataList;
	}
	
}
