package com.zalnodor.pixly.ui;

import java.util.Comparator;

//Helper class to order widgets by priority
public class WidgetPriorityComparator implements Comparator<Widget>{
	/**
	 * Orders by ascending priority, so lower priorities come first in children.
	 */
	public static WidgetPriorityComparator obj=new WidgetPriorityComparator();
	
	@Override
	public int compare(Widget o1, Widget o2) {
		//signum keeps the result at -1, 0 or 1
		return (int) Math.signum(o1.priority-o2.priority);
	}
}
