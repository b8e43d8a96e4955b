/*
 * Keeps a filter expression as an ordered vector of elements: conditions that compare a property
 * with a value, plus the keywords and, or, not and parentheses. Callers edit the vector with add,
 * insert, remove and move operations and read it back as one string. The constructor tokenizes an
 * existing expression and then normalizes each condition against the property descriptions, which
 * supply each property's type code and cardinality; setPropDescsXML runs that normalization again.
 * validateExpression checks where keywords and parentheses sit and whether each condition's
 * operator fits its property, collecting condition problems in a shared list. For locales whose
 * decimal separator is not a dot, numbers are held with the local separator and turned back into
 * dots by getExpression.
 */
package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import com.fentanix.wcm.api.Property;

/**
 *   Builds and validates a subscription expression consisting of property 
 *   symbolic names, operators (less than, greater than, contains, ...) and values.
 *   The property descriptions XML is used to determine the property types, 
 *   operators and cardinality (single/multi value).
 *   <p>
 *   Instances are not thread safe.
 */
public class SubscriptionExpressionUtil
{
    /**
     * Display texts for the operators offered to users, each with a lookup key and a default text.
     * The constructor resolves them with toString(locale) to build both operator maps, so the keys
     * of textToOperator and the values of operatorToText come from the same locale.
     */
    private static final WcmString wsOperatorEQ = 
        new WcmString( "server.SubscriptionExpressionUtil.OperatorEQ", "=" );
    private static final WcmString wsOperatorNEQ = 
        new WcmString( "server.SubscriptionExpressionUtil.OperatorNEQ", "not =" );
    private static final WcmString wsOperatorLT = 
        new WcmString( "server.SubscriptionExpressionUtil.OperatorLT", "<" );
    private static final WcmString wsOperatorGT = 
        new WcmString( "server.SubscriptionExpressionUtil.OperatorGT", ">" );
    private static final WcmString wsOperatorLTE = 
        new WcmString( "server.SubscriptionExpressionUtil.OperatorLTE", "< or =" );
    private static final WcmString wsOperatorGTE = 
        new WcmString( "server.SubscriptionExpressionUtil.OperatorGTE", "> or =" );
    private static final WcmString wsOperatorIN = 
        new WcmString( "server.SubscriptionExpressionUtil.OperatorIN", "in" );
    private static final WcmString wsOperatorContainsText = 
        new WcmString( "server.SubscriptionExpressionUtil.OperatorContainsText", "contains" );
    private static final WcmString wsOperatorStartsWithText = 
        new WcmString( "server.SubscriptionExpressionUtil.OperatorStartsWithText", "starts with" );
    private static final WcmString wsOperatorEndsWithText = 
        new WcmString( "server.SubscriptionExpressionUtil.OperatorEndsWithText", "ends with" );
    
    /**
     * Maps the localized operator text that users see to an expression template in which the
     * capital letter R marks where add and insert put the formatted value, or the property name
     * for IN. No template holds another capital R, because LIKE and IN contain none, so the
     * replacement only hits the placeholder. The map is built per instance because its keys depend
     * on the locale.
     */
    private Map textToOperator = null;
    /**
     * Maps the event operator codes used in eventExpresssionOperators to the same localized texts,
     * so every text that getEventExpressionOperatorNodeList returns is a key that textToOperator
     * accepts in add and insert.
     */
    private Map operatorToText = null;

    /**
     * Workflow operators, keyed by the kind of property. The entries are raw expression syntax and
     * are returned as they are, unlike the event table, whose codes are translated first.
     */
    private static final Map workflowExpresssionOperators = new Hashtable();
    static 
    {
        workflowExpresssionOperators.put( "SingleValueString",
                new String[]{ "=", "<>", "LIKE", "<", ">", ">=", "<=" } );
        workflowExpresssionOperators.put( "SingleValueNonString",
                new String[]{ "=", "<>", "<", ">", ">=", "<=" } );
        workflowExpresssionOperators.put( "SingleValueBoolean",
                new String[]{ "=", "<>" } );
        // Multi-value properties only get IN, which matches the value IN property form that
        // updateExpression produces for them.
        workflowExpresssionOperators.put( "MultiValue",
                new String[]{ "IN" } );        
    }
    
    /**
     * Event operator codes, keyed by the kind of property. Only the string kind adds CONTAINS,
     * STARTS and ENDS, which reach textToOperator through their localized texts and become LIKE
     * patterns.
     */
    private static final Map eventExpresssionOperators = new Hashtable();
    static
    {
    	eventExpresssionOperators.put( "SingleValueString",
    			new String[]{ "EQ", "LT", "GT", "LTE", "GTE", "NEQ", "CONTAINS",
    						"STARTS", "ENDS" } );
    	eventExpresssionOperators.put( "SingleValue",
    			new String[]{ "EQ", "LT", "GT", "LTE", "GTE", "NEQ" } );
    	eventExpresssionOperators.put( "SingleValueBoolean",
    			new String[]{ "EQ", "NEQ" } );
    	eventExpresssionOperators.put( "MultiValue",
    			new String[]{ "IN" } );
    }
    
    /**
     * Ordered elements of the expression: condition strings such as Title='abc' or 'x' IN Tags,
     * and the separate elements and, or, not, ( and ). getExpression concatenates them in this
     * order.
     */
    private Vector expressionVector;
    /**
     * Problems found in single conditions, held as WcmException objects. updateExpression appends
     * to this list, while validateExpression clears it and refills it, so it reflects whichever of
     * these ran last.
     */
    private ArrayList exceptionsArray;
    private Locale locale;
    /**
     * Decimal separator of the locale. createExpressionVector writes it into numbers, and
     * getExpression turns it back into a dot.
     */
    private char decimal;
    private boolean nonEnglish;
    /**
     * Set by updateExpression when an element is neither a condition it can parse nor a keyword or
     * parenthesis. Nothing in the class resets it, so once set it stays set for the life of the
     * instance, even after setPropDescsXML.
     */
    private boolean unsupportedOperator;
    private WcmXMLPropDescs xmlPropDescs;
    
    /**
     * The order of the fields matters here. decimal, nonEnglish, locale, xmlPropDescs and
     * exceptionsArray must all be set before createExpressionVector, because the tokenizing and
     * normalizing it triggers reads them and records problems in exceptionsArray. The operator
     * maps are only used by later calls, so building them last is enough. A null expression gives
     * an empty vector.
     */
    public SubscriptionExpressionUtil( Document propDescXML, String expression, Locale locale ) throws Exception
    { 
        DecimalFormatSymbols symbols = new DecimalFormatSymbols( locale );
        
        // For example, a locale that uses a comma gives decimal ',' and nonEnglish true; the
        // default separator '.' gives false.
        decimal = symbols.getDecimalSeparator();
        
        // Any locale whose decimal separator is not '.' is treated as non-English
        nonEnglish = decimal != '.';
        
        this.locale = locale;
        
        xmlPropDescs = new WcmXMLPropDescs( propDescXML );
        
        exceptionsArray = new ArrayList();  
        
        // add the current expression to a vector
        expressionVector = createExpressionVector( expression );        
        
        // Operator Map
        textToOperator = new Hashtable();
        textToOperator.put( wsOperatorEQ.toString( locale ), "=R" );
        textToOperator.put( wsOperatorNEQ.toString( locale ), "<>R" );
        textToOperator.put( wsOperatorLT.toString( locale ), "<R" );
        textToOperator.put( wsOperatorGT.toString( locale ), ">R" );
        textToOperator.put( wsOperatorLTE.toString( locale ), "<=R" );    
        textToOperator.put( wsOperatorGTE.toString( locale ), ">=R" );
        // IN reverses the order: add and insert replace R with the property name and put the value
        // in front, which gives value IN property.
        textToOperator.put( wsOperatorIN.toString( locale ), " IN R" );
        // The LIKE templates already hold the quotes and the % wildcards, which is why add passes
        // shouldQuote false for them; with value abc, contains gives Title LIKE '%abc%'.
        textToOperator.put( wsOperatorContainsText.toString( locale ), " LIKE '%R%'" );
        textToOperator.put( wsOperatorStartsWithText.toString( locale ), " LIKE 'R%'" );
        textToOperator.put( wsOperatorEndsWithText.toString( locale ), " LIKE '%R'" );

        operatorToText = new Hashtable();
        operatorToText.put( "EQ", wsOperatorEQ.toString( locale ) );
        operatorToText.put( "NEQ", wsOperatorNEQ.toString( locale ) );
        operatorToText.put( "LT", wsOperatorLT.toString( locale ) );
        operatorToText.put( "GT", wsOperatorGT.toString( locale ) );    
        operatorToText.put( "LTE", wsOperatorLTE.toString( locale ) );
        operatorToText.put( "GTE", wsOperatorGTE.toString( locale ) );
        operatorToText.put( "IN", wsOperatorIN.toString( locale ) );
        operatorToText.put( "CONTAINS", wsOperatorContainsText.toString( locale ) );
        operatorToText.put( "STARTS", wsOperatorStartsWithText.toString( locale ) );
        operatorToText.put( "ENDS", wsOperatorEndsWithText.toString( locale ) );
    }
    
    /** 
     * 
     * Appends the expression string to the expression vector.
     *           
     * @param symName
     * @param operator
     * @param value
     * @throws Exception
     */    
    public void add( String symName, String operator, String value ) throws Exception
    {
        String expression = "";
        // An operator text that is not in textToOperator leaves the vector unchanged and raises no
        // error, so callers must pass one of the localized texts, such as those from
        // getEventExpressionOperatorNodeList.
        String expressionOperator = (String)textToOperator.get( operator );            
        
        if( expressionOperator != null && expressionOperator.length() > 0 )
        {
            // shouldQuote is true if LIKE is not the expression
            boolean shouldQuote = expressionOperator.indexOf( "LIKE" ) < 0 ? true : false;
            
            // The value is formatted for the property's type first, so the string O'Brien becomes
            // 'O''Brien'. A validation error from getFormattedValue propagates before anything is
            // added.
            value = getFormattedValue( symName, value, shouldQuote );
            
            // Only the IN template contains the letters IN, so every other operator takes this
            // branch. Example: template =R with symbolic name Title and formatted value 'abc'
            // yields Title='abc'.
            if( expressionOperator.indexOf( "IN" ) < 0 )
            {
                expressionOperator = expressionOperator.replaceAll( "R", value );
                expression = symName + expressionOperator;
            }
            else
            {
                // For IN the property name fills the template and the value goes in front: value
                // 'x' and property Tags give 'x' IN Tags, the form getConditionReference reads as
                // value before property.
                expressionOperator = expressionOperator.replaceAll( "R", symName );
                expression = value + expressionOperator;    
            }
                
            // The condition is appended alone, with no and or or added before it. Callers add that
            // with addExpressionOperator; otherwise validateExpression reports two conditions next
            // to each other.
            expressionVector.add( expression );
        }
    }

    /**
     * 
     * Inserts the expression string into the expression Vector
     * 
     * @param symName
     * @param operator
     * @param value
     * @param index
     */
    public void insert( String symName, String operator, String value, int index ) throws Exception
    {
        String expression = "";
        // Builds the condition exactly as add does; only where it goes in the vector differs.
        String expressionOperator = (String)textToOperator.get( operator );            
        
        if( expressionOperator != null && expressionOperator.length() > 0 )
        {
            // shouldQuote is true if LIKE is not the expression
            boolean shouldQuote = expressionOperator.indexOf( "LIKE" ) < 0 ? true : false;
            value = getFormattedValue( symName, value, shouldQuote );
            
            if( expressionOperator.indexOf( "IN" ) < 0 )
            {
                expressionOperator = expressionOperator.replaceAll( "R", value );
                expression = symName + expressionOperator;
            }
            else
            {
                expressionOperator = expressionOperator.replaceAll( "R", symName );
                expression = value + expressionOperator;    
            }
                
            // Vector.insertElementAt accepts indexes from 0 up to the current size and throws
            // ArrayIndexOutOfBoundsException beyond that.
            expressionVector.insertElementAt( expression, index );
        }
    }
    
    /**
     * 
     * Removes an expression from the expression vector.
     * After removing, validateExpression is called.  
     * Any exceptions are swallowed.
     * @param index
     */
    public void remove( int index )
    {
        // The later elements shift down one place. The validation that follows only rebuilds
        // exceptionsArray from the remaining elements: if it stops on an exception, the list holds
        // just what was found up to that point, and the exception itself is dropped.
        expressionVector.remove( index );

        try { validateExpression(); }
        catch( Exception e ) {}
    }
    
    /**
     * 
     * Appends to the expression vector.
     * @param operator
     */
    public void addExpressionOperator( String operator )
    {
        // The element is added as given. getExpression pads and and or with spaces in any case,
        // but the validation helpers compare not and the parentheses case-sensitively, so these
        // must be passed as not, ( and ).
        expressionVector.add( operator );
    }
    
    /**
     * 
     * Inserts the operator at index
     * @param operator
     * @param index
     */
    public void insertExpressionOperator( String operator, int index )
    {
        expressionVector.insertElementAt( operator, index );
    }
    
    /**
     * 
     * @return a node list of the expression vector.
     */
    public NodeList getExpressionNodeList()
    {  
        // Copies the elements into an array in vector order so they can be turned into DOM nodes;
        // the vector itself does not change.
        String[] array = new String[expressionVector.size()];
        for( int i = 0; i < array.length; i++ )
            array[i] = (String)expressionVector.elementAt( i );
        
        return WcmXSLModule.convertToNodeList( array );
    }
    
    /**
     * 
     * Moves the selected expression items up.
     * @param items
     * @throws Exception
     */
    public void moveUp( String[] items ) throws Exception
    {
        // items holds 1-based positions as decimal strings; runs of consecutive ascending
        // positions move together as one block.
        int i = 0;
        
        String[] array = new String[expressionVector.size()];
        
        for( i = 0; i < array.length; i++ )
            array[i] = (String)expressionVector.elementAt( i );

        if( items != null )
        {
            // The private overload works on a copy and returns null when a selected position is
            // already at the top. In that case the vector keeps its old order, even if other
            // selected items could have moved.
            array = moveUp( array, items );

            if( array != null )
            {
                // The vector is refilled from the reordered array rather than edited in place, so
                // the number of elements stays the same.
                expressionVector.clear();
                
                for( i = 0; i < array.length; i++ )
                    expressionVector.add( i, array[i] );
            }
        }
    }
    
    /**
     * 
     * Moves the selected expression items down.
     * @param items
     * @throws Exception
     */
    public void moveDown( String[] items ) throws Exception
    {
        int i = 0;
        
        String[] array = new String[expressionVector.size()];
        
        for( i = 0; i < array.length; i++ )
            array[i] = (String)expressionVector.elementAt( i );
        
        if( items != null )
        {
            // Null here means a selected position is already the last element, so nothing moves.
            array = moveDown( array, items );

            if( array != null )
            {
                expressionVector.clear();
                
                for( i = 0; i < array.length; i++ )
                    expressionVector.add( i, array[i] );
            }
        }
    }
    
    /**
     * With a null symbolic name the cardinality stays 0 and the property is treated as single
     * valued; any other cardinality string selects the multi-value list. Example: a single-valued
     * property whose type equals Property.TYPE_STRING gets nine operators, from EQ to ENDS, each
     * translated into the locale's operator text.
     */
    public NodeList getEventExpressionOperatorNodeList( String symName ) throws Exception
    {
    	String cardinality = "0";
    	if (symName != null) {
    		cardinality = xmlPropDescs.getPropCardinalityByName(symName);
    	}
    	
    	String[] operators;
    	if(cardinality.equalsIgnoreCase("0")) {
    		// The type string from the property descriptions is parsed as an int; if the lookup
    		// returns null, Integer.parseInt throws NumberFormatException.
    		int propType = Integer.parseInt(xmlPropDescs.getPropTypeByName(symName));
    		
    		if (propType == Property.TYPE_BOOLEAN) // boolean
    			operators = (String[])eventExpresssionOperators.get("SingleValueBoolean");
    		else if (propType == Property.TYPE_STRING) // string
    			operators = (String[])eventExpresssionOperators.get("SingleValueString");
    		else
    			operators = (String[])eventExpresssionOperators.get("SingleValue");
    	}
    	else {
    		operators = (String[])eventExpresssionOperators.get("MultiValue");
    	}
    	
    	// Get the operators in text form
    	int i = operators.length;
    	// Each code is translated through operatorToText in the order of the static table, so the
    	// first entry of every single-value list is the EQ text.
    	String[] operatorsText = new String[i];
    	for (int j = 0; j < i; j++) {
    		String op = operators[j];
    		if (op != null && op.length() > 0)
    			operatorsText[j] = (String)operatorToText.get(op);
    	}
    	
    	// Return operators as nodelist
    	return WcmXSLUtil.convertToNodeList(operatorsText);
    }

    /**
     * 
     * @param symName
     * @return the workflow operators valid for the property as a node list
     * @throws Exception
     */
    public NodeList getWorkflowExpressionOperatorNodeList( String symName ) throws Exception
    {
        // Unlike the event variant, the returned nodes hold raw syntax such as <> and LIKE, not
        // localized texts. The selection is the same: cardinality 0 picks by type, and anything
        // else gets IN.
        String cardinality = "0";
        
        if( symName != null )        
            cardinality = xmlPropDescs.getPropCardinalityByName( symName );
        
        if( cardinality.equalsIgnoreCase( "0" ) )
        {
            int propType = Integer.parseInt( xmlPropDescs.getPropTypeByName( symName ) );
            
            if( propType == Property.TYPE_STRING ) // string
                return WcmXSLUtil.convertToNodeList( 
                        (String[])workflowExpresssionOperators.get( "SingleValueString" ) );
            else if( propType == Property.TYPE_BOOLEAN ) // boolean
                return WcmXSLUtil.convertToNodeList( 
                        (String[])workflowExpresssionOperators.get( "SingleValueBoolean" ) );
            else
                return WcmXSLUtil.convertToNodeList( 
                    (String[])workflowExpresssionOperators.get( "SingleValueNonString" ) );
        }
        else
            return WcmXSLUtil.convertToNodeList( 
                (String[])workflowExpresssionOperators.get( "MultiValue" ) );    
    }
    
    /**
     * True once any element of the parsed expression could not be read as a condition, a keyword
     * or a parenthesis.
     */
    public boolean hasUnsupportedOperator()
    {
        return unsupportedOperator;
    }
    
    /**
     * 
     * @return the expression for the contents of the vector.
     * @throws Exception
     */
    public String getExpression() throws Exception
    {
        // modify the non-English decimal separator to English in the expression
        String expression = "";
        // Elements are joined with nothing between them, so not and the parentheses touch their
        // neighbours: not, (, Title LIKE '%a%', ) becomes not(Title LIKE '%a%').
        for( int i = 0; i < expressionVector.size(); i++ )
        {
            String nextValue = (String)expressionVector.elementAt( i );
            
            // and and or, in any case, come out in lowercase with a space on each side, which is
            // the only spacing placed between conditions.
            if( nextValue.equalsIgnoreCase( "and" ) ) 

                nextValue = " and ";

            else if( nextValue.equalsIgnoreCase( "or" ) )

                nextValue = " or ";

            else if( nonEnglish && nextValue.indexOf( decimal ) >= 0 )
            {
                // Splitting on the same delimiters as createExpressionVector, with the delimiters
                // returned, lets the loop track quote marks, so text inside a quoted literal keeps
                // the local separator. Example in a comma locale: Price>1,5 is one token and
                // becomes Price>1.5, while in Name='a,b' the token a,b lies between quotes and
                // stays as it is.
                boolean bQuote = false;
                StringTokenizer stringTok = new StringTokenizer( nextValue, " ()!'\"", true );
                nextValue = "";
                
                while( stringTok.hasMoreTokens() )
                {
                    String nextToken = stringTok.nextToken();
                    int index = nextToken.indexOf( decimal );
                    
                    // Either quote character closes a quoted section, and the tokens are joined
                    // again in order, so spaces and parentheses are kept.
                    if( bQuote )
                    {
                        if( nextToken.equals( "'" ) || nextToken.equals( "\"" ) )
                            bQuote = false;
                    }
                    else
                    {
                        if( nextToken.equals( "'" ) || nextToken.equals( "\"" ) )
                            bQuote = true;
                        else if( index >= 0 )
                            nextToken = nextToken.replace( decimal, '.' );
                    }
                    
                    nextValue = nextValue + nextToken;
                }

            }
            
            // The result is an empty string for an empty vector.
            expression += nextValue;            
        }

        return expression;
    }
    
    /** 
     * 
     * Checks the expression for misplaced operators and parentheses and for invalid entries.
     * Entry problems are collected in the exceptions array.
     *
     * @return true if the expression is valid
     * @throws Exception the first operator problem found, or all entry problems combined
     */
    public boolean validateExpression() throws Exception
    {
        String nextValue;
        String lastValue;
        int numStarts = 0;
        int i = 0;
        boolean lastWasEntry = false;
        // Problems with keywords and parentheses are queued here, and only the first one is thrown
        // at the end. The haveAnd, haveOr, haveNot, haveEnd and haveStart helpers and
        // validateEntry can also throw at once, which stops validation early.
        ArrayList operatorExceptions = new ArrayList();
        
        // Cleared so the list covers only this pass. Problems recorded by updateExpression are
        // dropped here, and validateEntry finds again only the operator, cardinality and
        // property-name problems.
        exceptionsArray.clear();
        
        // An empty or null vector counts as valid, and exceptionsArray is then left empty.
        if( expressionVector == null || expressionVector.size() == 0 )
            return true;
        
        // The first element is compared with itself as the previous value. So a leading not is
        // never checked as a condition, because lastValue also equals not.
        nextValue = (String)expressionVector.elementAt( 0 );
        lastValue = nextValue;
        
        if( nextValue.equalsIgnoreCase( "and" ) || nextValue.equalsIgnoreCase( "or" ) )
            operatorExceptions.add(
                new WcmException( locale, "toolkit.SubscriptionExpressionUtil.badStart",
                    "Cannot start an expression with ''and'' or ''or''." ));
        else if( haveStart( nextValue, lastValue, lastWasEntry ) )
        { 
            numStarts++;
            lastWasEntry = false; // The last token is a start parenthesis. 
        } 
        else if( !haveEnd( nextValue, lastValue, false ) && !lastValue.equals( "not" )) 
        {
            // A leading ) never reaches this branch: haveEnd, told that no ( is open, throws
            // Missing beginning parenthesis first. Any other first element that is not not is
            // checked as a condition.
            validateEntry( exceptionsArray, nextValue, lastValue, xmlPropDescs );
            lastWasEntry = true;
        }
        
        // The loop covers the elements between the first and the last. Afterwards i equals size-1
        // whenever there are at least two elements, because for size 2 the body never runs and i
        // stops at 1; the check of the last element relies on this.
        for( i = 1; i < expressionVector.size()-1; i++)
        {
            nextValue = (String)expressionVector.elementAt( i );
            
            // haveStart throws at once if the previous element was a condition or a ), so those
            // errors are never queued.
            if( haveStart( nextValue, lastValue, lastWasEntry ) )
            {
                numStarts++;
                lastWasEntry = false; // The last token is a start parenthesis. 
            }
            else if( haveEnd( nextValue, lastValue, numStarts > 0 ) )
            {
                if( --numStarts < 0 )
                    operatorExceptions.add(
                        new WcmException( locale, "toolkit.SubscriptionExpressionUtil.rightBeforeLeft", 
                            "Right parenthesis without preceding left parenthesis." )); 
                
                lastWasEntry = false; // The last token is an end parenthesis. 
            }
            else if( haveAnd( nextValue, lastValue )||
                haveOr( nextValue, lastValue ) ||
                haveNot( nextValue, lastValue, lastWasEntry ))
            {
                lastWasEntry = false; // Last token is and, or, or not. Last entry is complete.
            }
            else
            {
                // Reaching this branch means the element is treated as a condition. Every
                // placement rule that fails is queued, so one condition can add several messages,
                // but only the first queued one is thrown at the end.
                if( lastValue.equals( ")" ))
                    operatorExceptions.add(
                        new WcmException( locale, "toolkit.SubscriptionExpressionUtil.rightBeforeEntry", 
                            "Cannot precede an Entry with a right parenthesis." ));
                if( lastValue.equals( "not" ))
                    operatorExceptions.add(
                        new WcmException( locale, "toolkit.SubscriptionExpressionUtil.notBeforeEntry", 
                            "Cannot precede an Entry with a not." ));

                if( lastWasEntry )
                    operatorExceptions.add(
                        new WcmException( locale, "toolkit.SubscriptionExpressionUtil.entryBeforeEntry", 
                            "Cannot precede an Entry with another Entry.  An operator is missing." ));

                // validateEntry records condition problems in exceptionsArray instead of throwing,
                // except that it throws when the previous element is ). So a ) right before a
                // condition ends validation with that exception.
                validateEntry( exceptionsArray, nextValue, lastValue, xmlPropDescs );

                lastWasEntry = true; // Validate the entry and set marker.
            }
            
            // lastValue stays one element behind nextValue for the next pass, and lastWasEntry
            // records whether that element was a condition.
            lastValue = nextValue;
        }
            
        // The last element gets its own checks: it may not open a group or be a keyword, and a
        // closing parenthesis there must bring the count back to exactly zero.
        if( expressionVector.size() > 1 )
        {
            // i is size-1 here, as the loop above left it.
            nextValue = (String)expressionVector.elementAt( i );
            
            if( haveStart( nextValue, lastValue, lastWasEntry ) )
                operatorExceptions.add(
                    new WcmException( locale, "toolkit.SubscriptionExpressionUtil.startAtEnd",
                        "Cannot end an expression with a right parenthesis." ));
            else if( haveEnd( nextValue, lastValue, numStarts > 0 ) )
            {
                // After the final ) the count must reach zero. With (, (, A=1, ) the decrement
                // leaves 1, so the matchingParenthesis message is queued, and the noClosing check
                // below then throws before the queue is read.
                if( --numStarts != 0 )
                    operatorExceptions.add(
                        new WcmException( locale, "toolkit.SubscriptionExpressionUtil.matchingParenthesis",
                            "Must have a closing right parenthesis for every left parenthesis." ));        
            }
            else if( haveAnd( nextValue, lastValue ) ||
                haveOr( nextValue, lastValue ) ||
                haveNot( nextValue, lastValue, lastWasEntry ))
                operatorExceptions.add(
                    new WcmException( locale, "toolkit.SubscriptionExpressionUtil.badEnd",
                        "Cannot end an expression with ''and'', ''or'', or ''not''." ));
            else
            {
                // Here a ) before the final condition is only queued and validateEntry is skipped,
                // whereas in the loop validateEntry is still called and throws.
                if( lastValue.equals( ")" ))
                    operatorExceptions.add(
                        new WcmException( locale, "toolkit.SubscriptionExpressionUtil.rightBeforeEntry", 
                            "Cannot precede an Entry with a right parenthesis." ));
                else
                {
                    if( lastWasEntry )
                        operatorExceptions.add(
                            new WcmException( locale, "toolkit.SubscriptionExpressionUtil.entryBeforeEntry",
                                "Cannot precede an Entry with another Entry.  An operator is missing." ));

                    if( lastValue.equals( "not" ))
                        operatorExceptions.add(
                            new WcmException( locale, "toolkit.SubscriptionExpressionUtil.notBeforeEntry", 
                                "Cannot precede an Entry with a not." ));

                    validateEntry( exceptionsArray, nextValue, lastValue, xmlPropDescs );
                }
            }
            
            // This throw comes before both the queued problems and the collected condition
            // problems are reported, so an unbalanced count wins over all of them.
            if( numStarts != 0 )
                throw new WcmException( locale, "toolkit.SubscriptionExpressionUtil.noClosing", 
                    "Expression is missing one or more closing parenthesis." );
        }
        else
        {
            // A single element must be a condition. A lone ( or not is reported here; a lone and
            // or or was already queued as a bad start, and that message is thrown first.
            if( !lastWasEntry )
                operatorExceptions.add(
                    new WcmException( locale, "toolkit.SubscriptionExpressionUtil.notEntry",
                        "Single line Expression can only be an Entry." ));
        }

        if( operatorExceptions.size() > 0 )
        {
            // Only the first queued problem is thrown; the rest are dropped.
            throw (WcmException)operatorExceptions.get( 0 ); 
        }

        if( exceptionsArray.size() > 0 )
        {
            // All condition problems are joined into one message, each followed by <br/>; with two
            // problems the text is first<br/>second<br/>.
            String exceptions = "";
            for(i=0;i < exceptionsArray.size(); i++)
            {
                exceptions += exceptionsArray.get( i ) + "<br/>";
            }
            throw new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidEntries", "{0}", exceptions );
        }

        return true;
    }
    
    /**
     * 
     * @return the exceptions array.
     */
    public ArrayList getExceptionsArray()
    {
        // The list object itself is returned, not a copy, so later calls to validateExpression,
        // remove or setPropDescsXML clear or refill what the caller holds.
        return exceptionsArray;
    }
    
    /**
     * 
     * @return the property descriptions xml
     */
    public Document getPropDescsXML()
    {
        return xmlPropDescs.getThis();
    }
    
    /**
     * 
     * Updates the object with a new property descriptions xml
     * @param propDescsXML
     * @throws Exception
     */
    public void setPropDescsXML( Document propDescsXML ) throws Exception
    {
        // Only the descriptions change. The existing elements are normalized again against the new
        // types and cardinalities, which can rewrite conditions (for example = into IN for a
        // property that is now multi valued) and fill exceptionsArray again.
        xmlPropDescs = new WcmXMLPropDescs( propDescsXML );

        exceptionsArray.clear();
        updateExpression( expressionVector );
    }

    /**
     * Splits the expression into vector elements, joining the pieces of each condition back
     * together with single spaces, then normalizes them through updateExpression. Example, with
     * Title a single-valued string property and Size an integer one: Title contains 'a b' and
     * !Size>5 becomes Title LIKE '%a b%', and, not, (, Size>5, ). A null expression returns an
     * empty vector without normalizing.
     */
    private Vector createExpressionVector( String expression ) throws Exception
    {
        String nextVal;
        // split the expression into tokens
        Vector vExp = new Vector();
        
        if( expression == null )
            return vExp;
        
        // Delimiters come back as tokens, so spaces, parentheses, ! and quote marks can each be
        // handled; everything else, including = and <, stays inside the word around it.
        StringTokenizer tok = new StringTokenizer( expression, " ()!'\"", true );
        // index always equals vExp.size(), so element index-1 is the last one added, and later
        // tokens of a condition are appended to it.
        int index = 0;
        // In effect, 0 means the next word starts a new element, 1 means it is glued straight onto
        // the last element, and 2 means it is glued on after one space; a run of spaces still
        // gives a single space.
        int bSpace = 0; //1 for space, 2 for multi spaces
        boolean bQuote = false;
        // Set when a word follows not with no parenthesis between. A ( is inserted before the
        // word, and a matching ) is added when the condition ends at a closing quote, at an and or
        // or, or at the end of the input, so the negated condition sits in its own group.
        boolean bInsertLeftParenthesis = false;

        while ( tok.hasMoreTokens() )
        {
            nextVal = tok.nextToken();
            
            // Inside a quoted literal every token, including spaces, parentheses and the words and
            // and or, is appended as is to the current condition, until a quote mark of either
            // kind closes it.
            if( bQuote )
            {
                String tempVal;
                if( index > 0 )
                {
                    tempVal = (String)vExp.elementAt( index - 1 );
                    vExp.setElementAt( tempVal + nextVal, index - 1 );
                }
                else
                {
                    tempVal = (String)vExp.elementAt( index );
                    vExp.setElementAt( tempVal + nextVal, index );
                }
        
                if ( nextVal.equals("'") || nextVal.equals("\"") )
                {
                    bQuote = false;
                    
                    if( bInsertLeftParenthesis )
                    {
                        vExp.add( ")" ); // need to add a right parenthesis
                        index++; // parenthesis is in position index.
                        bInsertLeftParenthesis = false;
                    }
                }
            }
            else if( nextVal.equalsIgnoreCase( "and" ) )
            {
                // An and ends a condition that not wrapped in an implied group, so the pending )
                // goes before the and.
                if( bInsertLeftParenthesis )
                {
                    vExp.add( ")" ); // need to add a right parenthesis
                    index++; // parenthesis is in position index.
                    bInsertLeftParenthesis = false;
                }
                // Stored in lowercase whatever the input case was.
                vExp.add( "and" ); 
                index++; // "and" in position index
                bSpace = 0;

            }
            else if( nextVal.equalsIgnoreCase( "or" ) )
            {
                if( bInsertLeftParenthesis )
                {
                    vExp.add( ")" ); // need to add a right parenthesis
                    index++; // parenthesis is in position index.
                    bInsertLeftParenthesis = false;
                }

                vExp.add( "or" );
                index++; // "or" in position index
                bSpace = 0;
            }
            else if( nextVal.equalsIgnoreCase( "not" ) )
            {
                // Stored in lowercase, because haveNot and the checks in validateExpression
                // compare against not case-sensitively.
                vExp.add( "not" );
                index++; // "not" in position index
                bSpace = 0;
            }
            else if( nextVal.equals("'") || nextVal.equals("\"") )
            {
                String tempVal;
                // A quote right after a word continues that condition, as in Title=' or Title = '.
                // Otherwise the quote starts a new element, as when a condition begins with a
                // quoted value, such as 'x' IN Tags.
                if( bSpace > 0 && index > 0 )
                {
                    tempVal = (String)vExp.elementAt( index - 1 );
                    if( bSpace > 1 )
                        tempVal += " ";
                    vExp.setElementAt( tempVal + nextVal, index - 1 );
                }
                else
                {
                    vExp.add( nextVal );
                    index++; // the quote is added as a new element.
                }
                
                bQuote = true;
            }
            else if( nextVal.equalsIgnoreCase( "contains") ||
                    nextVal.equalsIgnoreCase( "notcontain" ) || 
                    nextVal.equalsIgnoreCase( "like") ||
                    nextVal.equalsIgnoreCase( "in") )
            {
                // The word operators are glued onto the word before them with one space, so Title
                // then contains gives Title contains; getConditionReference later finds them by
                // the spaces around them.
                if( index > 0 )
                {
                    String tempVal = (String)vExp.elementAt( index - 1 );
                    vExp.setElementAt( tempVal + " " + nextVal, index - 1 );
                }
                else
                {
                    vExp.add( nextVal );
                    index++; 
                }
                bSpace = 0;
            }
            else if( nextVal.equals( " " ) )
            {
                // don't put the space on the expression
                // Only put a space on there when setting the expression.
                if( index > 0 )
                {
                    // A space only changes how the next word attaches: after and, or or not it
                    // starts a new element, otherwise it is joined with one space.
                    String tempVal = (String)vExp.elementAt( index - 1 );
                    if( tempVal.equalsIgnoreCase( "and" ) || tempVal.equalsIgnoreCase( "or" ) || tempVal.equalsIgnoreCase( "not" ))
                    {
                        bSpace = 0; 
                        // Not going to add a space after and, or and not
                    }
                    else
                    {
                        bSpace = 2; // multi-spaces
                    }
                }
                else
                    bSpace = 0; 
            }
            else if( nextVal.equals( "(" ) || nextVal.equals( ")" ) || nextVal.equals( "!" ) )
            {
                // ! means the same as not and is stored as not; parentheses become elements of
                // their own.
                if( nextVal.equals( "!" ) )
                    nextVal = "not";

                // vExp entry at index is a not, ( or )
                vExp.add( nextVal );
                index++; 
                bSpace = 0;
            }
            else
            {
                // vExp entry at index is part of some attribute name which needs to have
                // intermediate naming convention spaces set right back.
                if( bSpace > 0 && index > 0 )
                {
                    String tempVal = (String)vExp.elementAt( index - 1 );
                    
                    // append space to tempVal
                    if( bSpace > 1 ) 
                    {
                        // At most one space is added, however many spaces were in the input.
                        tempVal += " ";
                    }
                                        
                    if( nonEnglish )
                    {
                        // A dot after the first character of a word becomes the locale separator,
                        // so 1.5 is stored as 1,5 in a comma locale, and getExpression reverses
                        // this; a word that starts with a dot is left alone.
                        if( nextVal.indexOf( '.' ) > 0 ) 
                           nextVal = nextVal.replace( '.', decimal );
                    }
                    
                    if ( nextVal.equals("=") || 
                        nextVal.equals("<>") ||
                        nextVal.equals("<") ||
                         nextVal.equals(">") ||
                         nextVal.equals("<=") ||
                         nextVal.equals(">=") )
                    {
                        // Last entry was text and now this is an operator
                        // tempVal contains the space appended if bSpace>1
                       vExp.setElementAt( tempVal + nextVal, index - 1 );
                       // After a comparison operator bSpace becomes 1, so the value that follows
                       // stays in the same condition.
                       bSpace = 1; 
                    }
                    else
                    {
                       vExp.setElementAt( tempVal + nextVal, index - 1 );
                       // For any other word bSpace becomes 0, and a later space sets it to 2
                       // again, so multi-word names and values such as My Prop keep joining.
                       bSpace = 0;
                    }
                }
                else
                {
                    if( index > 0 ) 
                    {
                        String tempVal = (String)vExp.elementAt( index - 1 );
                        // A word right after not, with no ( between them, opens the implied group.
                        if( tempVal.equalsIgnoreCase( "not" ) )
                        {
                            vExp.add( "(" );
                            index++; // position left parenthesis
                            bInsertLeftParenthesis = true;
                        }
                    }
                  
                    if( nonEnglish )
                    {
                        if( nextVal.indexOf( '.' ) > 0 ) 
                        {
                            nextVal = nextVal.replace( '.', decimal );
                        }
                    }
                    
                    // A new word starts a condition, and bSpace 1 lets the next word or quote
                    // attach to it.
                    vExp.add( nextVal );
                    index++; //position new attribute name or not
                    bSpace = 1;
                }
            }
        }

        if( bInsertLeftParenthesis )
        {
            // Closes an implied group still open at the end of the input; index is not needed any
            // more.
            vExp.add( ")" ); // need to add a right parenthesis
        }

        // Normalizing runs on the finished vector before it is returned and stored, so any
        // problems it records land in exceptionsArray during construction.
        updateExpression( vExp );
  
        return vExp;
    }

    // 
    // Normalizes each condition in the vector to the standard operators and value formats
    // for its property, and records invalid conditions in the exceptions array.
    //
    private void updateExpression( Vector expressionVector ) throws Exception
    {
        int type;
        // size is tracked apart from the vector because the notcontain and multi-value <> cases
        // add three elements; both i and size then move on by three, so the loop continues after
        // the inserted ).
        int size = expressionVector.size();
        ConditionRef conditionRef = null;
        
        for( int i = 0; i < size; i++ )
        {
            String expression = (String)expressionVector.get( i );

            // Elements that are not conditions, such as keywords and parentheses, give null here.
            conditionRef = getConditionReference( expression );

            if( conditionRef != null )
            {                 
                // contains becomes LIKE with % at both ends inside the quotes, so 'abc' and bare
                // abc both become '%abc%'. The rewritten condition replaces the element, and the
                // local expression used in later messages is the rewritten one.
                if( conditionRef.operator.equals( "contains" ) )
                {
                    StringBuffer strBuffer = new StringBuffer(conditionRef.value);
                    
                    if( strBuffer.substring( 0, 1 ).equalsIgnoreCase( "'" ) )
                        strBuffer.insert(1,"%");
                    else
                        strBuffer.insert(0,"'%");
                    
                    if( strBuffer.substring( strBuffer.length()-1, strBuffer.length() ).equalsIgnoreCase( "'" ) )
                        strBuffer.insert(strBuffer.length()-1,"%");
                    else
                    {
                        strBuffer.insert(strBuffer.length(),"%'");
                    }
                    
                    conditionRef.operator = "LIKE"; // swap out the operator
                    expression = conditionRef.property + " " + conditionRef.operator + " " + strBuffer.toString();
                    expressionVector.setElementAt(expression,i); // replace the element
               
                }
                else if( conditionRef.operator.equals( "notcontain" ) )
                {
                    // notcontain is rewritten the same way and then wrapped as not ( ... ), so the
                    // vector reads not, (, Title LIKE '%abc%', ).
                    StringBuffer strBuffer = new StringBuffer(conditionRef.value);
                    
                    if( strBuffer.substring( 0, 1 ).equalsIgnoreCase( "'" ) )
                        strBuffer.insert(1,"%");
                    else
                        strBuffer.insert(0,"'%");
                    
                    if( strBuffer.substring( strBuffer.length()-1, strBuffer.length() ).equalsIgnoreCase( "'" ) )
                        strBuffer.insert(strBuffer.length()-1,"%");
                    else
                        strBuffer.insert(strBuffer.length(),"%'");
                    
                    conditionRef.operator = "LIKE"; // swap out the operator
                    expression = conditionRef.property + " " + conditionRef.operator + " " + strBuffer.toString();
                                       
                    expressionVector.setElementAt(expression, i); // replace the element
                   
                    // After not goes in at i the condition sits at i+1, the ( at i+1 pushes it to
                    // i+2, and the ) at i+3 lands right after it.
                    expressionVector.add(i,"not"); // add not before the property expression
                    expressionVector.add(i+1,"("); // add open parenthesis
                    expressionVector.add(i+3,")"); // add close parenthesis
                    i = i + 3;  // skip past the inserted "not", "(" and ")" entries
                    size = size + 3;
                }
              
                // From here the checks read conditionRef.operator, which the two cases above set
                // to LIKE. A null type string means the property name is not in the descriptions.
                String propType = xmlPropDescs.getPropTypeByName( conditionRef.property );
                
                if( propType != null )
                {
                    type = Integer.parseInt( propType );
                    
                    if( type == 5 ) // guid
                    {
                        // For the type commented as guid, quote marks become spaces and are
                        // trimmed off, so a quoted identifier is stored without its quotes.
                        conditionRef.value = conditionRef.value.replace( '\'', ' ' ).trim();
                    }
                    
                    // Cardinality 0 means single valued; any other string is treated as multi
                    // valued.
                    String cardinality = xmlPropDescs.getPropCardinalityByName( conditionRef.property );
                    
                    // multi value property
                    if( !cardinality.equals( "0" ) )
                    {
                        // On a multi-valued property, = is rewritten into value IN property and <>
                        // into not ( value IN property ). Any operator other than these and IN is
                        // recorded as invalid, because validateEntry accepts only IN for such
                        // properties.
                        if( conditionRef.operator.equalsIgnoreCase( "=" ) )
                        {
                            expressionVector.setElementAt( conditionRef.value + " IN " + conditionRef.property, i );
                        }
                        else if( conditionRef.operator.equalsIgnoreCase( "<>" ) )
                        {
                            expressionVector.setElementAt( conditionRef.value + " IN " + conditionRef.property, i );
                            
                            // Is not the same as not (value in field)
                            expressionVector.add(i,"not"); // add not before the property expression
                            expressionVector.add(i+1,"("); // add open parenthesis
                            expressionVector.add(i+3,")"); // add close parenthesis
                            i = i + 3; // bump up the index for the "not, (, )" additional entries
                            size = size + 3;
                        }
                        else if( conditionRef.operator.equalsIgnoreCase( "in" ) )
                        {
                            // An explicit IN is rewritten only for the double and guid types; for
                            // other types the element stays as parsed. A value that validateDouble
                            // rejects leaves the element unchanged and records an invalidDouble
                            // problem.
                            if( type == 4 ) // double
                            {
                                try
                                {
                                    conditionRef.value = WcmValidate.validateDouble( conditionRef.value, null, null, locale );
                                    expressionVector.setElementAt( conditionRef.value + " IN " + conditionRef.property, i );
                                }
                                catch( WcmException we )
                                {
                                    exceptionsArray.add(
                                        new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidDouble",
                                            "The expression ''{0}'' is invalid.  The value ''{1}'' is not a valid double.",
                                            expression, conditionRef.value ) );
                                }
                            }
                            else if( type == 5 ) // guid
                            {
                                expressionVector.setElementAt( conditionRef.value + " IN " + conditionRef.property, i );
                            }
                        }
                        else
                        {                
                            exceptionsArray.add(
                                new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidMultiValueOperator",
                                    "The expression ''{0}'' is invalid.  The ''{1}'' operator is not valid for a multi value property.",
                                    expression, conditionRef.operator.toUpperCase() ) );
                        }
                    }
                    // single value property
                    else
                    {
                        // For a single-valued property the checks run in order: IN is rejected
                        // first, then LIKE on any type but 8, then operators other than = and <>
                        // on type 2. Only doubles and guids are rewritten, as property, operator
                        // and value with no spaces, so Price >= v becomes Price>= followed by the
                        // value that validateDouble returns.
                        if( conditionRef.operator.equalsIgnoreCase( "in" ) )
                        {
                            exceptionsArray.add(
                                new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidSingleValueOperator", 
                                    "The expression ''{0}'' is invalid.  The ''{1}'' operator is not valid for a single value property.",
                                    expression, conditionRef.operator.toUpperCase() ) );
                        }
                        else if( type != 8 && conditionRef.operator.equalsIgnoreCase( "like" ) )
                        {
                            exceptionsArray.add(
                                new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidDataType1",
                                    "The expression ''{0}'' is invalid.  The LIKE operator is only valid for a String data type.", 
                                    expression ) );
                        }
                        else if( type == 2 && 
                                !( conditionRef.operator.equalsIgnoreCase( "=" ) || conditionRef.operator.equalsIgnoreCase( "<>" ) ) )
                        {
                            exceptionsArray.add(
                                new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidDataType2",
                                    "The expression ''{0}'' is invalid.  The ''{1}'' operator is not valid for a Boolean data type.", 
                                    expression, conditionRef.operator ) );
                        }
                        else if( type == 4 ) // double
                        {
                            try
                            {
                                conditionRef.value = WcmValidate.validateDouble( conditionRef.value, null, null, locale );
                                expressionVector.setElementAt( conditionRef.property + conditionRef.operator + conditionRef.value, i );
                            }
                            catch( WcmException we )
                            {
                                exceptionsArray.add(
                                    new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidDouble", 
                                        "The expression ''{0}'' is invalid.  The value ''{1}'' is not a valid double.", 
                                        expression, conditionRef.value ) );
                            }
                        }
                        else if( type == 5 ) // guid
                        {
                            expressionVector.setElementAt( conditionRef.property + conditionRef.operator + conditionRef.value, i );
                        }
                    }
                }
                else
                {
                    // An unknown property is recorded together with the class name from the
                    // descriptions, but the element itself stays in place.
                    String[] args = { expression, conditionRef.property, xmlPropDescs.getClassName() };
                    exceptionsArray.add(
                        new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidProperty",
                            "The expression ''{0}'' is invalid.  The symbolic name ''{1}'' was not found in ''{2}''.",
                            args )  ); 
                }
            }
            else if( !expression.equals( "(" ) && !expression.equals( ")" ) &&
                !expression.equalsIgnoreCase( "not" ) && !expression.equalsIgnoreCase( "and" ) && 
                !expression.equalsIgnoreCase( "or" ) )
            {
                // Any other element is kept but marks the instance through unsupportedOperator;
                // the flag is only ever set to true.
                unsupportedOperator |= true;
            }
        } // for
    }

    /**
     * Splits a condition into property, operator and value by searching for operators in a fixed
     * order: the two-character symbols before =, < and >, so Size<=5 is not split at <, and all
     * the symbol operators before the word operators. The first operator found in this order
     * decides the split. A match at position 0 is ignored, because a property must come before it.
     */
    private ConditionRef getConditionReference( String expression ) throws Exception
    {
        int index;
        ConditionRef conditionRef = null;
        String property = "";
        String operator = "";
        String value    = "";
        
        if( ( index = expression.indexOf( "<>" ) ) > 0 )
        {
            property = expression.substring( 0, index ).trim();
            operator = "<>";
            value = expression.substring( index + 2 ).trim();
        }
        else if( ( index = expression.indexOf( "<=" ) ) > 0 )
        {
            property = expression.substring( 0, index ).trim();
            operator = "<=";
            value = expression.substring( index + 2 ).trim();
        }
        else if( ( index = expression.indexOf( ">=" ) ) > 0 )
        {
            property = expression.substring( 0, index ).trim();
            operator = ">=";
            value = expression.substring( index + 2 ).trim();
        }
        else if( ( index = expression.indexOf( "=" ) ) > 0 )
        {
            property = expression.substring( 0, index ).trim();
            operator = "=";
            value = expression.substring( index + 1 ).trim();
        }
        else if( ( index = expression.indexOf( "<" ) ) > 0 )
        {
            property = expression.substring( 0, index ).trim();
            operator = "<";
            value = expression.substring( index + 1 ).trim();
        }
        else if( ( index = expression.indexOf( ">" ) ) > 0 )
        {
            property = expression.substring( 0, index ).trim();
            operator = ">";
            value = expression.substring( index + 1 ).trim();
        }
        else if( ( index = expression.toLowerCase(Locale.ENGLISH).indexOf( " in " ) ) > 0 )
        {
            // "value IN property"
            property = expression.substring( index + 4 ).trim();
            // The in form is value IN property, so the text before the operator is the value and
            // the text after it is the property. The word operators are matched case-insensitively
            // on a copy lowercased with Locale.ENGLISH.
            operator = "in";
            value = expression.substring( 0, index ).trim();
        }
        else if( ( index = expression.toLowerCase(Locale.ENGLISH).indexOf( " like " ) ) > 0 )
        {
            property = expression.substring( 0, index ).trim();
            operator = "like";
            value = expression.substring( index + 6 ).trim();
        }
        else if( ( index = expression.toLowerCase(Locale.ENGLISH).indexOf( " contains " ) ) > 0 )
        {
            property = expression.substring( 0, index ).trim();
            operator = "contains";
            // The fixed offsets 4, 6, 10 and 12 are the lengths of the space-padded operator
            // words, so the value starts right after the trailing space.
            value = expression.substring( index + 10 ).trim();
        }
        else if( ( index = expression.toLowerCase(Locale.ENGLISH).indexOf( " notcontain " ) ) > 0 )
        {
            property = expression.substring( 0, index ).trim();
            operator = "notcontain";
            value = expression.substring( index + 12 ).trim();
        }

        // Keywords, parentheses and strings with no recognized operator, or with nothing before
        // it, produce null.
        if( property.length() > 0 )
        {
            conditionRef = new ConditionRef();

            conditionRef.property = property;
            conditionRef.operator = operator;
            conditionRef.value = value;
        }
        
        return conditionRef;
    }
    
    /**
     * Formats a value entered by the user for its property's type before it goes into a condition;
     * values for properties not in the descriptions pass through unchanged.
     */
    private String getFormattedValue( String symName, String value, boolean shouldQuote ) throws Exception
    {
        Element element = xmlPropDescs.getPropByName( symName );
        
        if( element != null )
        {
            int type = Integer.parseInt( xmlPropDescs.getPropTypeByName( symName ) );
            
            switch( type )
            { 
                case 2: // boolean
                    // Boolean.valueOf is true only for the text true, in any case; every other
                    // value, null included, becomes false.
                    Boolean b = Boolean.valueOf( value );
                    if( b.booleanValue() )
                        return "true";
                    else
                        return "false";
                    
                case 4: // double
                    // The text that validateDouble returns replaces the value; a value it rejects
                    // throws out of add or insert.
                    return WcmValidate.validateDouble( value, null, null, locale );
                    
                case 8: // string
                    // Single quotes are doubled so the value cannot close the literal: O'Brien
                    // becomes O''Brien, and then 'O''Brien' when quoting is on.
                    if( value != null )
                        value = value.replace( "'", "''" );
                    if( shouldQuote )
                        return "'" + value + "'"; 
                    else
                        return value;
                    
                case 3: // date/time
                    // A value accepted as a compressed ISO date/time is kept in its original form;
                    // otherwise it is validated as a double instead.
                    String dateTime = WcmDateUtil.validateCompressedISODateTime( value, null, null );
                    if( dateTime.length() > 0 )
                        return value;
                    return WcmValidate.validateDouble( value, null, null, locale );
                    
                case 5: // guid
                    return WcmValidate.validateGUID( value, locale );

                case 6: // integer
                    return WcmValidate.validateInteger( value, null, null, locale );
                    
                default:               
                    return value;
            }
        }
        else
            return value;
    }

    /**
     * Checks one condition against the property descriptions and records problems in
     * entryExceptions rather than throwing, except for a ) right before it, which throws. An
     * element with no recognized operator is accepted, and nothing is checked when props is null.
     */
    private void validateEntry( ArrayList entryExceptions, String entry, String lastValue, WcmXMLPropDescs props ) 
        throws Exception
    { 
        if( props == null )
            return;
        
        ConditionRef conditionRef = getConditionReference( entry );
        Element element = null;
        
        if( lastValue.equals( ")" ))
                throw new WcmException( locale, "toolkit.SubscriptionExpressionUtil.precedeEntry",
                    "Cannot precede an Entry with a )" );
       
        if( conditionRef != null )
        {
            element = props.getPropByName( conditionRef.property );

            if( element != null )
            {
                String cardinality = props.getPropCardinalityByName( conditionRef.property );

                // Cardinality and operator must agree: IN is allowed only on multi-valued
                // properties, and only IN is allowed on them. A condition built by add with = on a
                // multi-valued property is not normalized, so it is reported here.
                if( cardinality.equalsIgnoreCase( "0" ) && conditionRef.operator.equalsIgnoreCase( "in" ) )
                    entryExceptions.add(
                        new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidSingleValueOperator", 
                            "The expression ''{0}'' is invalid.  The ''{1}'' operator is not valid for a single value property.",
                            entry, conditionRef.operator.toUpperCase() ) );
                else if( !cardinality.equalsIgnoreCase( "0" ) && !conditionRef.operator.equalsIgnoreCase( "in" ) )
                    entryExceptions.add(
                        new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidMultiValueOperator", 
                            "The expression ''{0}'' is invalid.  The ''{1}'' operator is not valid for a multi value property.",
                            entry, conditionRef.operator.toUpperCase() ) );
                else
                {
                    // Once cardinality and operator agree, LIKE is allowed only on type 8, and on
                    // type 2 only =, <> and IN pass.
                    int type = Integer.parseInt( props.getPropTypeByName( conditionRef.property ) );

                    if( conditionRef.operator.equalsIgnoreCase( "like" ) && type != 8 )
                        entryExceptions.add(
                            new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidDataType3",
                                "The expression ''{0}'' is invalid.  The ''{1}'' operator is for String data type only.",
                                entry, "LIKE" ) );

                    else if( !conditionRef.operator.equals( "=" ) && !conditionRef.operator.equals( "<>" ) &&
                        !conditionRef.operator.equalsIgnoreCase( "in" ) && type == 2 )
                        entryExceptions.add(
                            new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidDataType4",
                                "The expression ''{0}'' is invalid.  The ''{1}'' operator is not valid for a Boolean data type.", 
                                entry, conditionRef.operator  ) );
                }
            }
            else 
            { 
                String[] args = { entry, conditionRef.property, props.getClassName() };
                entryExceptions.add(
                    new WcmException( locale, "toolkit.SubscriptionExpressionUtil.invalidProperty",
                        "The expression ''{0}'' is invalid.  The symbolic name ''{1}'' was not found in ''{2}''.",
                        args ) ); 
            }
        }
    }

    /**
     * Returns true for an and, in any case, that follows a condition or a ), and throws at once
     * when it follows not, (, and or or; false means the element is not an and.
     */
    private boolean haveAnd( String next, String last ) throws Exception
    {
        if( next.equalsIgnoreCase( "and" ) )
        {
            if( last.equals( "not" ) || last.equals( "(" ) || last.equalsIgnoreCase( "and" ) ||
                last.equalsIgnoreCase( "or" ) )
                throw new WcmException( locale, "toolkit.ExpressionUtil.precedeAnd",                     
                    "Cannot precede an ''and'' with a !, (, ''and'' or ''or''." );
            else
                return true;     
        }
        
        return false;
    }
    
    /**
     * Same rule as haveAnd, but for or: it may follow a condition or a ), and it throws after and,
     * or, ( or not.
     */
    private boolean haveOr( String next, String last ) throws Exception
    {
        if( next.equalsIgnoreCase( "or" ) )
        {
            if( last.equalsIgnoreCase( "and" ) || last.equalsIgnoreCase( "or" ) ||
                last.equals( "(" ) || last.equals( "not" ) )
                throw new WcmException( locale, "toolkit.ExpressionUtil.precedeOr",                    
                    "Cannot precede an ''or'' with an ''and'', an Entry or a right parenthesis." );
            else
                return true;
        }
        
        return false;
    }

    /**
     * Only a lowercase not counts. It throws after a condition, another not or a ), so not is
     * valid at the start, after ( and after and or or.
     */
    private boolean haveNot( String next, String last, boolean lastWasEntry ) throws Exception
    {
        if( next.equals( "not" ) )
        {
            if( lastWasEntry || last.equals( "not" ) ||
                last.equals( ")" ) )
                throw new WcmException( locale, "toolkit.ExpressionUtil.precedeNot",                    
                    "Cannot precede a not with another not, an Entry or a right parenthesis." );
            else
                return true;
        }
        
        return false;
    }

    /**
     * haveStart tells whether any ( is still open. A ) with none open throws, as does a ) after
     * not, (, and or or, so an empty group such as ( ) is rejected.
     */
    private boolean haveEnd( String next, String last, boolean haveStart ) throws Exception
    {
        if( next.equals( ")" ) )
        {
            if( !haveStart )
                throw new WcmException( locale, "toolkit.ExpressionUtil.noStart", "Missing beginning parenthesis." );
            
            if( last.equals( "not" ) || last.equals( "(" ) ||
                last.equalsIgnoreCase( "and" ) ||
                last.equalsIgnoreCase( "or" ) )
                throw new WcmException( locale, "toolkit.ExpressionUtil.precedeRight",                    
                    "Cannot precede a right parenthesis with an ''and'', ''or'', ''not'' or a left parenthesis." );
            else
                return true;
        }
        
        return false;
    }

    /**
     * A ( may not follow a condition or a ) directly, since an and or an or must come between
     * them.
     */
    private boolean haveStart( String next, String last, boolean lastWasEntry ) throws Exception
    {
        if( next.equals( "(" ))
        {
            if( lastWasEntry || last.equals( ")" ) )
                throw new WcmException( locale, "toolkit.ExpressionUtil.precedeLeft",                     
                    "Cannot precede a left parenthesis with an Entry or a right parenthesis." );
            else
                return true;
        }
        
        return false;        
    }
    
    /**
     * Moves each run of consecutive 1-based positions in sMove up one place, working on a copy of
     * sArray: the element just above the run is lifted out, the run slides up, and that element
     * goes below it. Example: positions 3 and 4 in a,b,c,d,e give a,c,d,b,e. Returns null,
     * dropping every move, when any position is 1 or less.
     */
    private String[] moveUp( String[] sArray, String[] sMove ) throws Exception
    {
        int i = 0, j = 0, begin = 0, k = 0;

        int start = 0;
        int end = 0;

        String[] sNew = new String[sArray.length];

        for( i = 0; i < sArray.length; i++ )
            sNew[i] = sArray[i];

        // After a run is done, i += end - start skips the rest of its members, since end - start
        // is the run length minus one, and the loop's own i++ steps past the run.
        for( i = 0; i < sMove.length; i += end - start, i++ )
        {
            // bail if you are moving the first element up
            start = Integer.parseInt( sMove[i] ) - 1;

            if( start <= 0 )
                return null;

            // begin is the run's first 1-based position; the run goes on while the k-th following
            // entry equals begin + k.
            begin = Integer.parseInt( sMove[i] );

            // find the end of the run of consecutive positions
            for( k = 1; k < ( sMove.length - i ); k++ )
                if( begin != ( Integer.parseInt( sMove[i + k] ) - k ) )
                {
                    // end is the 0-based index of the run's last element.
                    end = Integer.parseInt( sMove[i + k - 1] ) - 1;

                    break;
                }

            if( k == ( sMove.length - i ) )
                end = Integer.parseInt( sMove[sMove.length - 1] ) - 1;

            j = start;

            // The element above the run is saved, each run element shifts up one slot, and the
            // saved element lands at j - 1, which equals end once the loop ends.
            String sTemp = new String( sNew[start - 1] );

            while( j <= end )
            {
                sNew[j - 1] = sNew[j];
                j++;
            }

            sNew[j - 1] = sTemp;
        }

        return sNew;
    }

    /**
     * Mirrors moveUp, walking sMove from its last entry backwards so that each run of consecutive
     * positions moves down one place: the element just below the run is lifted out, the run slides
     * down, and that element goes above it. Example: positions 3 and 4 in a,b,c,d,e give
     * a,b,e,c,d. Returns null when any position is the last one or beyond.
     */
    private String[] moveDown( String[] sArray, String[] sMove ) throws Exception
    {
        int i = 0, j = 0, begin = 0, k = 0, len = 0;

        int start = 0;
        int end = 0;

        String[] sNew = new String[sArray.length];

        for( i = 0; i < sArray.length; i++ )
            sNew[i] = sArray[i];

        // end is below start here, so i + (end - start) steps back over the rest of the run before
        // the loop's i--.
        for( i = (sMove.length - 1); i >= 0; i = i + ( end - start ), i-- )
        {
            // bail if you are moving the last element down
            start = Integer.parseInt( sMove[i] ) - 1;

            if( start >= ( sArray.length - 1 ) )
                return null;
            else
                begin = Integer.parseInt( sMove[i] );

            // find the beginning of the run of consecutive positions
            for( k = 1; k <= i; k++ )
                if( begin != ( Integer.parseInt( sMove[i - k] ) + k ) )
                {
                    // Here end is the 0-based index of the run's first element, so len, which is
                    // start - end, is the run length minus one.
                    end = Integer.parseInt( sMove[i - k + 1] ) - 1;

                    break;
                }

            if( k > i )
                end = Integer.parseInt( sMove[0] ) - 1;

            len = start - end;

            // The element below the run is saved. The copy loop runs from the bottom up, so each
            // element is moved before it is overwritten, and the saved element fills the run's old
            // top slot at start - len.
            String sTemp = new String( sNew[start + 1] );

            for( j = 0; j <= len; j++ )
                sNew[start + 1 - j] = sNew[start - j];

            sNew[start - len] = sTemp;
        }

        return sNew;
    }
    
    /**
     * Holds the three parts of one condition as getConditionReference split them; updateExpression
     * changes operator and value in place while rewriting an element.
     */
    private class ConditionRef
    {
        public String property;
        public String operator;
        public String value;
    }
}
