/*
 * Groups nodes for display into sticky, happening-now, today, upcoming, past and other groups,
 * using the mutable OccurableRules held by the single enum instance. createOccurableGroups walks
 * the nodes once. Sticky nodes go to STICKY; EVENT, DEAL and GAME nodes get zero or more time
 * groups from BarzGroupType.fromTimes, which asks RULES each test; other types go to OTHER when
 * hasOthers is set. putInGroup appends to the existing group of a type or creates one, and the
 * result is sorted by the fixed order in GroupWeights. A node can land in several groups, and
 * rules edited through edit() write into that same RULES object, affecting later grouping.
 */
package com.alnenor.droid.adapter;

import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public enum Grouper {
	INSTANCE;

	/**
	 * 86,400,000 ms; the int product fits before widening to long.
	 */
	public static final long ONE_DAY_MS = 1000*60*60*24;

	/**
	 * Display order after sorting. A type missing here gets indexOf -1 and would sort ahead of
	 * STICKY.
	 */
	private static final List<BarzGroupType> GroupWeights = new ArrayList<BarzGroupType>()
			{
		{
			add(BarzGroupType.STICKY);
			add(BarzGroupType.TODAY);
			add(BarzGroupType.NOW);
			add(BarzGroupType.UPCOMING);
			add(BarzGroupType.PAST);
			add(BarzGroupType.OTHER);
		}
			};

	public static Comparator<BarzGroup> GroupsComparator = new Comparator<BarzGroup>(){

		@Override
		public int compare(BarzGroup lhs, BarzGroup rhs) {
			// Index difference, e.g. TODAY (1) against PAST (4) gives -3, so TODAY comes first.
			return GroupWeights.indexOf(lhs.type)-GroupWeights.indexOf(rhs.type);
		}
	};

	public static class BarzGroup {
		public BarzGroupType type = BarzGroupType.OTHER;
		public List<BarzDrupalNode> nodes = J.newArrayList();

		public static final BarzGroup empty(){
			return new BarzGroup();
		}

		/**
		 * Factory create method
		 * @param list
		 * @param barzgt
		 * @return
		 */
		public static final BarzGroup make(List<BarzDrupalNode> list, BarzGroupType barzgt){
			// A null list leaves nodes empty and a null type keeps the default OTHER.
			BarzGroup group = empty();
			if(list != null) group.nodes.addAll(list);
			if(barzgt!=null) group.type = barzgt;
			return group;
		}

		public static BarzGroup fromType(BarzGroupType groupType) {
			BarzGroup empty = empty();
			empty.type = groupType;
			return empty;
		}
	}

	// OCCURABLE RULE SYSTEM
	public OccurableRules RULES = new OccurableRules();

	/**
	 * At most one group per type exists, since a match appends and returns and a new group is made
	 * only when none matches.
	 */
	private void putInGroup(List<BarzGroup> groups, BarzGroupType groupType,
			BarzDrupalNode node) {
		for(BarzGroup group : groups){
			if(group.type == groupType){
				if(groupType == BarzGroupType.STICKY){
					// For STICKY, a node already present by equals keeps a single entry. If the
					// new node starts closer to now, its raw time replaces the kept node's time.
					// Example: now 12:00, kept node starts 09:00 (3 h), new one 13:00 (1 h), so
					// the kept node takes the new time.
					int index = group.nodes.indexOf(node);
					if(index == -1){
						group.nodes.add(node);
					} else {
						BarzDrupalNode other = group.nodes.get(index);
						long now = System.currentTimeMillis();
						long deltaOther = Math.abs(now-other.getStartDateTime());
						long deltaNew   = Math.abs(now-node .getStartDateTime());
						if(deltaNew < deltaOther){
							other.setTime(node.getRawTime());
						}
					}
				} else {
					group.nodes.add(node);
				}

				return;
			}
		}

		BarzGroup emptyGroup = BarzGroup.fromType(groupType);
		emptyGroup.nodes.add(node);
		if(groupType == BarzGroupType.STICKY){
			// A new STICKY group goes to the front; the final sort also puts it first.
			groups.add(0, emptyGroup);
		} else {
			groups.add(emptyGroup);
		}
	}
	public EnumSet<RestStatic.BarzDataType> Occurable = EnumSet.of(
			RestStatic.BarzDataType.EVENT,
			RestStatic.BarzDataType.DEAL,
			RestStatic.BarzDataType.GAME
			);
	public List<BarzGroup> createOccurableGroups(List<BarzDrupalNode> nodes) {

		List<BarzGroup> groups = J.newArrayList();
		if(nodes != null){
			// now is taken once and passed to every time test in this pass.
			long now = Calendar.getInstance().getTimeInMillis();
			for(BarzDrupalNode node : nodes){
				final RestStatic.BarzDataType type = node.getType();
				// Sticky nodes still go on to time or OTHER grouping, so they can appear twice.
				if(node.isSticky()){
					putInGroup(groups, BarzGroupType.STICKY, node);
				}
				if(Occurable.contains(type)){
					List<BarzGroupType> groupTypes = 
							BarzGroupType.fromTimes(node.getStartDateTime(), node.getEndDateTime(),now);
					for(BarzGroupType groupType : groupTypes){
						if(groupType != BarzGroupType.UNDEFINED){
							putInGroup(groups,groupType,node);
						}
					}
				} else {
					// INSTANCE is the only instance, so this reads the same RULES as this.RULES.
					if(INSTANCE.RULES.hasOthers){
						putInGroup(groups,BarzGroupType.OTHER,node);
					}
				}
			}
			Collections.sort(groups, GroupsComparator);
			return groups;
		}
		return groups;
	}

	public static class OccurableRules{
		/**
		 * Defaults: pastDays 0 disables PAST, upcomingDays 0 disables UPCOMING, and hasToday false
		 * disables TODAY.
		 */
		public int pastDays;

		public boolean hasToday = false;


		public int upcomingDays;

		public boolean hasHappeningNow = true;

		//Upcoming starts from now instead of from tomorrow
		public boolean upcomingStartsNow = false;

		public boolean hasOthers = true;

		public RulesSetter edit(){
			return RulesSetter.create(this);
		}

		public static class RulesSetter{

			/**
			 * The constructor replaces this fresh object at once, so edits land on the rules
			 * passed to create.
			 */
			private OccurableRules mRules = new OccurableRules();

			private RulesSetter(OccurableRules rules){
				mRules = rules;
			}

			public static RulesSetter create(OccurableRules rules) {
				return new RulesSetter(rules);
			}

			public RulesSetter setHasToday(boolean today){
				mRules.hasToday = today;
				return this;
			}

			/**
			 * Set the number of days from today's start that a node counts as upcoming; -1 means until the end of the week
			 * @param days
			 */
			public RulesSetter setUpcomingDays(int days){
				mRules.upcomingDays = days;
				return this;
			}

			public RulesSetter setUpcomingStartsNow(boolean startsNow){
				mRules.upcomingStartsNow = startsNow;
				return this;
			}

			public RulesSetter setHasHappeningNow(boolean now){
				mRules.hasHappeningNow = now;
				return this;
			}

			public RulesSetter setPastDays(int days){
				mRules.pastDays = days;
				return this;
			}

			/**
			 * Whether nodes that are not occurable are put into the OTHER group
			 * @param hasOthers
			 * @return
			 */
			public RulesSetter setHasOthers(boolean hasOthers){
				mRules.hasOthers = hasOthers;
				return this;
			}
		}

		/**
		 * Midnight of now's day in the default time zone; the millisecond field is not reset, so
		 * it keeps now's milliseconds.
		 */
		private static long getTodayStartMs(long now){
			Calendar todayStart = Calendar.getInstance();
			todayStart.setTimeInMillis(now);
			todayStart.set(Calendar.HOUR_OF_DAY, 0);
			todayStart.set(Calendar.MINUTE, 0);
			todayStart.set(Calendar.SECOND, 0);
			return todayStart.getTimeInMillis();
		}

		public boolean isToday(long start, long end, long now){
			if(!hasToday) return false;
			long todayStartMs = getTodayStartMs(now);
			long todayEndMs = todayStartMs + ONE_DAY_MS;

			// Bounds are strict, so a start exactly at midnight is not today, and the node must
			// not have ended yet.
			return start > todayStartMs && start < todayEndMs && end > now;
		}

		public boolean isPast(long start, long end, long now){
			if(pastDays == 0) return false;

			long todayStartMs = getTodayStartMs(now);
			// If this ends after today's start
			if(end > todayStartMs) return false;
			// int times long widens to long, so large day counts do not overflow here.
			long delta = pastDays*ONE_DAY_MS;
			long pastLimit = todayStartMs-delta;
			// if the start is after the limit date return true;
			return start > pastLimit;

		}

		public boolean isUpcoming(long start, long end, long now){
			if(upcomingDays == 0) return false;
			long todayStartMs = getTodayStartMs(now);
			long tomorrow = todayStartMs + ONE_DAY_MS;
			// Anything starting before today's midnight is never upcoming.
			if(start < todayStartMs)
				return false;
			else if(upcomingDays > 0){
				Calendar cal = Calendar.getInstance();
				// With upcomingDays 3 and today's midnight T, the window is (T+1d, T+3d). With
				// upcomingStartsNow it is (clock time, T+3d), taken from a fresh Calendar rather
				// than the now argument.
				long occurableDate = todayStartMs + (long)upcomingDays*ONE_DAY_MS;
				// Without upcomingStartsNow, upcoming begins at tomorrow's start instead of now;
				// either way it ends upcomingDays after today's start.
				return !upcomingStartsNow ? start > tomorrow && start < occurableDate :
					start > cal.getTimeInMillis() && start < occurableDate;
			}
			else if(upcomingDays == -1){
				// This resolves to the next Sunday
				Calendar cal = Calendar.getInstance();
				// The end of the current clock day, advanced one day at a time until Sunday. On a
				// Sunday it stays today, and on a Thursday it becomes Sunday 23:59:59.
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE,59);
				cal.set(Calendar.SECOND,59);

				while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){
					cal.add(Calendar.DAY_OF_WEEK, 1);
				}

				return !upcomingStartsNow ? start > tomorrow && start < cal.getTimeInMillis() :
					start > now && start < cal.getTimeInMillis();

			}
			// Negative values other than -1 give false.
			return false;
		}

		public boolean isHappeningNow(long start, long end, long now)
		{
			// Strictly between start and end, when enabled (the default).
			return hasHappeningNow && start < now && end > now;
		}
	}



	public enum BarzGroupType{
		NOW,
		TODAY,
		UPCOMING,
		PAST,
		OTHER,
		STICKY,
		UNDEFINED;


		/**
		 * Tests run in the order NOW, TODAY, PAST, UPCOMING against the singleton RULES. The list
		 * can hold several types or none, and never holds UNDEFINED.
		 */
		public static List<BarzGroupType> fromTimes(long start, long end, long now){

			List<BarzGroupType> types = J.newArrayList();

			if(Grouper.INSTANCE.RULES.isHappeningNow(start,end,now))
				types.add(NOW);

			if(Grouper.INSTANCE.RULES.isToday(start,end,now))
				types.add(TODAY);

			if(Grouper.INSTANCE.RULES.isPast(start,end,now))
				types.add(PAST);

			if(Grouper.INSTANCE.RULES.isUpcoming(start, end, now))
				types.add(UPCOMING);

			return types;
		}	
	};
}
