package com.alnenor.droid.data;

import java.util.Calendar;

public class BarzDataUtils {

	/**
	 * Both bounds are exclusive, so a time exactly at the start or the end is not ongoing.
	 */
	public static final boolean isOngoing(BarzDrupalNode n, long t) {
		boolean current = false;
		if (n != null) {				
			long startDate = n.getStartDateTime();
			long endDate = n.getEndDateTime();
			
			current = (startDate < t && t < endDate);
		}
		
		return current;
	}
	
	public static boolean isCoupon(Interfaces.BarzPlace p) {
		return (p == null) ? false : p.isCoupon();
	}
	
	/**
	 * Adds the reuse period, then moves back to midnight local time on that day. Redeemed at 15:00
	 * with 1 day reuse gives 00:00 on the next day. Milliseconds are not cleared.
	 */
	public static long getNextEarliestRedeptionTimestamp(long lastRedeemedAt, long reuseInMs) {
		
		Calendar calendarDate = Calendar.getInstance();
		
		calendarDate.setTimeInMillis(lastRedeemedAt + reuseInMs);
		
		calendarDate.set(Calendar.HOUR_OF_DAY, 0);
		calendarDate.set(Calendar.MINUTE, 0);
		calendarDate.set(Calendar.SECOND, 0);
				
		long wholeDayMathDayMillis = calendarDate.getTimeInMillis();
		
		return wholeDayMathDayMillis;
		
	}

	/**
	 * Only a coupon whose date window contains currentTime can be redeemed.
	 */
	public static boolean canBeRedeemed(BarzDrupalNode node, long currentTime, long lastRedeemedAt) {

		boolean isAllowedToRedeem = false;
		
		boolean isCoupon = isCoupon(node);
		
		if (isCoupon){
			
			boolean isDateRuleSatisfied = isOngoing(node, currentTime);
			
			if (isDateRuleSatisfied) {
				
				long dealReuseInDays = node.getCouponReuse();								

				// A reuse of 0 days lifts any limit between redemptions.
				if (dealReuseInDays == 0) {
					// Easy.  A value of 0 means no reuse.
					isAllowedToRedeem = true;
				} else {
					// Convert the reuse period from days to milliseconds.
					long reuseInMs = dealReuseInDays * 24L * 60L * 60L * 1000L;
										
					boolean passesLastRedemptionRule = true;
					
					// lastRedeemedAt of 0 or less is treated as never redeemed, so the reuse rule
					// is skipped.
					if (lastRedeemedAt > 0) {
						// Apply rule for time between redemptions.
						long earliestTime = getNextEarliestRedeptionTimestamp(lastRedeemedAt, reuseInMs);
						
						// The time must be strictly after the computed midnight.
						passesLastRedemptionRule = (earliestTime < currentTime) ? true : false;
					}
					
					isAllowedToRedeem = passesLastRedemptionRule;
				}
			}
		}
		
		return isAllowedToRedeem;
	}
	
	/**
	 * True only for a coupon that was redeemed before, cannot be redeemed now, and whose next
	 * allowed time still falls within the deal's window.
	 */
	public static boolean isUnderReuseThreshold(BarzDrupalNode node, long currentTime, long lastRedeemedAt){
		
		boolean isUnderThreshold = false;
		
		if (isCoupon(node)){
			long reuseInMs = node.getCouponReuse() * 24L * 60L * 60L * 1000L;
			long earliestTime = getNextEarliestRedeptionTimestamp(lastRedeemedAt, reuseInMs);

			boolean isDateRuleSatisfied = isOngoing(node, earliestTime);
			boolean canRedeem = canBeRedeemed(node, currentTime, lastRedeemedAt);
			
			// ONLY will be a reuse threshold if both lastRedeemedAt > 0 and the current time
			// hasn't met the reuse threshold yet.
			if (lastRedeemedAt > 0 && !canRedeem && isDateRuleSatisfied) {
				isUnderThreshold = true;
			}else{
				isUnderThreshold = false;
			}
			
		}
		
		return isUnderThreshold;
	}
	
	/**
     * Has the reporting period started?
     * @return TRUE if current time is >= start time.
     */
    public static boolean hasReportingStarded(BarzDrupalNode c) {
        if (c == null) {
        	throw new NullPointerException("hasReportingStarded? Node is null.");
        }
        
        if (!"Campaign".equalsIgnoreCase(c.getNodeType())) {
        	throw new BarzException("Node is not a Campaign");
        }
        
        long current = System.currentTimeMillis();
        // Inclusive start, unlike canReport, which needs current to be strictly after the start.
        return (current >= c.getReportingPeriodStart());
    }
	
	public static boolean isVotingOver(BarzDrupalNode c) {
        if (c == null) {
        	throw new NullPointerException("Node is null.");
        }
        
		if (!"Campaign".equalsIgnoreCase(c.getNodeType())) {
			throw new BarzException("Node is not a Campaign");
		}
        
        long current = System.currentTimeMillis();
        return (current >= c.getVotingPeriodEnd());
    }
	
	public static boolean hasCategoryChildren(BarzDrupalNode c) {
		if (c == null) {
			throw new NullPointerException("Node is null.");
		}
		
		return (c.categoryChildren > 0);
	}
	
    /**
     * Are we allowed to place votes here?
     * @return TRUE if current time is between the voting start and end times.
     */
    public static boolean canVote(BarzDrupalNode c) {
        if (c == null) {
        	throw new NullPointerException("Node is null.");
        }
        
        if (!"Campaign".equalsIgnoreCase(c.getNodeType())) {
        	throw new BarzException("Node is not a Campaign");
        }
        
        long current = System.currentTimeMillis();
        // Both bounds are exclusive.
        return (current > c.getVotingPeriodStart())	&& (current < c.getVotingPeriodEnd());
    }
    
    /**
     * Are we allowed to post/update/delete reports here?
     * @return TRUE if current time is between the reporting start and end times.
     */
    public static boolean canReport(BarzDrupalNode c) {
        if (c == null) {
        	throw new NullPointerException("Node is null.");
        }
        
        if (!"Campaign".equalsIgnoreCase(c.getNodeType())) {
        	throw new BarzException("Node is not a Campaign");
        }
        
        long current = System.currentTimeMillis();
        return (current > c.getReportingPeriodStart()) 
        	&& (current < c.getReportingPeriodEnd());
    }
    
	/**
	 * Always false, whatever the node.
	 */
	public static boolean isGameOngoing(BarzDrupalNode n) {
		return false;
	}
    
	/**
	 * Checks to see if current time falls between the nomination start and end period.
	 */
    public static boolean isInNomination(BarzDrupalNode c) {
        if (c == null) {
        	throw new NullPointerException("Node is null.");
        }
        
        if (!"Campaign".equalsIgnoreCase(c.getNodeType())) {
        	throw new BarzException("Node is not a Campaign");
        }
        long nominationEnd = c.getNominationPeriodEnd();
        long nominationStart = c.getNominationPeriodStart();

        long now = System.currentTimeMillis();
        // Both bounds are inclusive, unlike canVote and canReport.
        return (nominationStart <= now) 
            && (nominationEnd >= now);
    }
	
	/**
	 * Check for whether or not a BarzDrupalNode's game data should be refreshed.
	 * @return TRUE if the node is a game whose onetime start date has passed
	 * and which has no winner yet.
	 */
	public static boolean shouldRefreshGameData(BarzDrupalNode node) {
		boolean yes = false;
		boolean isActivityOneOfGameTypes = false;
		boolean gameIsActive = false;
		
		if (node == null) {
			return false;
		}
		
		isActivityOneOfGameTypes = node.isGame();
		if (!isActivityOneOfGameTypes) {
			return false;
		}

		// Do some time calculations.
		long currentTime = System.currentTimeMillis();
		long gameStartTime = node.getOnetimeStart();
		
		// The start must be strictly before now. A node with no winner then qualifies.
		if (gameStartTime < currentTime) {
			gameIsActive = true;
		}
		
		boolean winnerAnnounced = node.gameHasWinner();

		if (gameIsActive && !winnerAnnounced) {
			yes = true;
		}
		
		return yes;
	}
}
