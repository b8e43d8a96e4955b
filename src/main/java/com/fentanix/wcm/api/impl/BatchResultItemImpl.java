package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BatchResultItem;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * BatchResultItemImpl is the implementation of the
 * <code>com.fentanix.wcm.api.BatchResultItem</code> interface.
 * An instance of this class holds the result of one item
 * executed within a batch.<br><br>
 * 
 * @see Batch
 * @see BatchResultItems
 */

public class BatchResultItemImpl implements BatchResultItem, Serializable
{
	// data members

	/**
	 * Constructor. Sets members from passed vals.
	 * @param number the item number
	 * @param label the item label
	 * @param result the result item
	 */
	public
	BatchResultItemImpl
	(
		int number,
		String label,
		Object result
	)
	{
		this.number = number;
		this.label = label;
		this.result = result;
	}

	/** item number */
	private int number = 0;

	/**
	 * @return item number
	 */
	public int getNumber()
	{
		return number;
	}

	/** item label */
	private String label = null;

    /**
	 * @return item label
	 */
	public String getLabel()
	{
		return label;
	}

	/** result - Object result of the query */
	private Object result = null;

	/** resultConverted - has the result been converted (morphed)? */
	boolean resultConverted = false;

	/**
	 * getResult - gets the result object of the batch item that was executed.
	 * Converts (morphs) the result if necessary
	 * @return result Object
	 */
	public Object getResult()
	{
		// The result is converted at most once; later calls return the cached value. The flag is
		// also set for exception results, so a Throwable is always returned unconverted.
		if (!resultConverted)
		{
			if (!isException())
			{
				// Uses the expectation and p1..p3 saved by setExpectation, so that call must come
				// before the first getResult; otherwise -1 and nulls are passed.
				result = RemoteCommand.convertResults
				(
					expectation,
					result,
					p1, p2, p3
				);

				// Post processors run on the converted value, never on the raw one.
				result = doPostProcessors(result);
			}

			// Set only after both steps return; if either throws, the flag stays false and the
			// next call runs them again on whatever result then holds.
			resultConverted = true;
		}
		return result;
	}


	/**
	 * This indicates whether the current item is an exception
	 * @return true if object is an exception
	 */
	public boolean isException()
	{
		// Checks the current result, so before conversion it reflects the raw value.
		return result instanceof Throwable;
	}

	/**
	 * The following data members are saved here, and
	 * will be used after the results come back.
	 * Look at RemoteCommand.convertResults() and its usage for more info.
	 */

	/** expectation - type of operation */
	private int   expectation= -1;
	/** p1 - nature depends on expectation */
	private Object p1= null;
	/** p2 - nature depends on expectation */
	private Object p2= null;
	/** p3 - nature depends on expectation */
	private Object p3= null;

	/** 
	 * setExpectation - Sets the Expectation data item.
	 * @param expectation nature depends on type. ie) expectBO etc.
	 * @param p1 nature of param depends on type. ie) propClass for expectBO
	 * @param p2 nature of param depends on type
	 * @param p3 nature of param depends on type
	 */
	protected void
	setExpectation
	(
		int expectation,
		Object p1,
		Object p2,
		Object p3
	)
	{
		// Read only during the first getResult; changes after conversion have no effect.
		this.expectation = expectation;
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	/**
	 * Get the expectation data item.
	 */
	protected int
	getExpectation()
	{
		return this.expectation;
	}
	/** Get p1 data item - nature depends on expectation */
	protected Object
	getP1()
	{
		return this.p1;
	}
	/** Get p2 data item - nature depends on expectation */
	protected Object
	getP2()
	{
		return this.p2;
	}
	/** Get p3 data item - nature depends on expectation */
	protected Object
	getP3()
	{
		return this.p3;
	}

	/** list of postProcessors to be run later */
	private Vector postProcessors = null;

	/**
	 * Sets the postprocessors to be run when the result is first retrieved.
	 * @param postProcessors vector of postprocessors to save
	 */
	protected void
	setPostProcessors
	(
		Vector postProcessors
	)
	{
		// The vector is kept by reference and is dropped after the post processors have run once.
		this.postProcessors = postProcessors;
	}

	/**
	 * run the postProcessors, passing the value returned by each
	 * postProcessor as the first argument of the next one,
	 * and return the final morphingResult.
	 * @param morphingResult input object
	 * @return ending result
	 */
	private Object
	doPostProcessors
	(
		Object morphingResult
	)
	{
		if (postProcessors != null)
		{
			for (Iterator it = postProcessors.iterator(); it.hasNext();)
			{
				PostProcessor pp = (PostProcessor)it.next();
				Object o = pp.getObject();
				Method m = pp.getMethod();
				Object[] parameters = pp.getParameters();
				// Overwrites slot 0 of the processor's own parameter array with the running
				// result, so every array needs at least one element and any earlier first argument
				// is lost.
				parameters[0] = morphingResult;
				// The default locale is read for each processor, not once per item.
				Locale locale = Locale.getDefault();
				morphingResult = RemoteCommand.runPostProcessor(o, m, parameters, locale);
			}
			// Cleared so the processors never run twice; with a null list the input comes back
			// unchanged.
			postProcessors = null;
		}

		return morphingResult;
	}
	
}
