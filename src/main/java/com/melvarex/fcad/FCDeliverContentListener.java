package com.melvarex.fcad;

import java.util.Date;

/**
 * Implemented by code that reacts to a payment period given as start and end dates.
 */
public interface FCDeliverContentListener 
{
	/**
	 * Sends a notification about if content can be delivered on paying period.
	 * 
	 * @param paymentRequiredOn		date of start of payment period
	 * @param paymentRequiredOff	date of end of payment period
	 */
	void onFCADisDeliveringContentOnPeriod(Date paymentRequiredOn,Date paymentRequiredOff);
}
