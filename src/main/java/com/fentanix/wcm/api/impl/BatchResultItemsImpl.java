package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BatchResultItem;
import com.fentanix.wcm.api.BatchResultItems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * BatchResultItemsImpl extends java.util.ArrayList and is the internal
 * implementation for <code>com.fentanix.wcm.api.BatchResultItems</code>.
 * It contains all the BatchResultItem information for the Batch.<br><br>
 * 
 * @see Batch
 * @see BatchResultItem
 */

public class BatchResultItemsImpl
		extends ArrayList
		implements BatchResultItems
{
	// data members

	/** Batch - batch object used to populate results */
	private Batch batch;

	/**
	 * Constructor which adds the vector of results (BatchItemResults) to the
	 * ArrayList, sets the batch member variable.
	 *
	 * @param results BatchItemResults
	 * @param batch   batch object
	 */
	BatchResultItemsImpl(Vector results, Batch batch)
	{
		// The whole vector is only printed at debug level; otherwise just an info line is written.
		if(logger.isDebugEnabled())
        {
			logger.debug("[enter] BatchResultItemsImpl results:<"+results+">");
        }
		else
		{
			logger.info("[enter] BatchResultItemsImpl");
		}

		// Keeps the vector's order; a null vector throws NullPointerException.
		addAll(results);
		this.batch = batch;
		
		logger.info("[exit] BatchResultItemsImpl");
	}

	/**
	 * getItemByLabel - finds the BatchResultItem based on the passed label.
	 * If not found, null will be returned
	 *
	 * @param label input label
	 * @return BatchResultItem with matching label
	 */
	public BatchResultItem getItemByLabel(String label)
	{
		if(logger.isDebugEnabled())
        {
			logger.debug("[enter] getItemByLabel label:<"+label+">");
        }
		else
		{
			logger.info("[enter] getItemByLabel");
		}

		// we will iterate over the ArrayList looking at labels
		Iterator it = this.iterator();
		BatchResultItem returnBri = null;

		// look for a match on the passed label
		while (it.hasNext())
		{
			// Every element must be a BatchResultItemImpl or this cast throws. A null label, or an
			// item with a null label, throws NullPointerException. With duplicate labels the first
			// match wins.
			BatchResultItemImpl bri = (BatchResultItemImpl)it.next();

			if (label.compareTo(bri.getLabel()) == 0)
			{
				returnBri = bri;
				break;
			}
		}
			
		if(logger.isDebugEnabled())
        {
			logger.debug("[exit] getItemByLabel return:<"+returnBri+">");
        }
		else
		{
			logger.info("[exit] getItemByLabel");
		}

		return returnBri;
	}

	/** 
	 * Get the batch.
	 */
	Batch
	getBatch()
	{
		return this.batch;
	}

	/**
	 * Gets the BatchItemResult which caused a tx rollback in an atomic batch 
	 * or is null if none or the batch was not atomic
	 */
	public BatchResultItem
	getRollbackItem()
	{
		// batch must be non-null. A non-transactional batch returns null without scanning.
		if (batch.getAsTransaction())
		{
			// we will iterate over the ArrayList looking for the first exception
			Iterator it = this.iterator();

			while (it.hasNext())
			{
				BatchResultItem bri = (BatchResultItem)it.next();
				// Reports the first exception in list order and skips null entries.
				if (bri != null && bri.isException()) return bri;
			}
		}

		return null;
	}

	private static final Logger logger
    	= Logger.getLogger(BatchResultItemsImpl.class);
}
