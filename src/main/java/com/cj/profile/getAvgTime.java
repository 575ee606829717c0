/*
 * Reports the average duration recorded under one label. It reads a timing record that recordTime
 * stores under the LOGTABLE key, either in the application-wide table or in the current session's
 * table. The tag attributes set label, scope and an optional id. doEndTag finds the record, then
 * either stores the value as a Long page attribute named by id or writes it into the page. All
 * attributes are reset afterwards so a reused tag instance starts from the defaults.
 */
package com.cj.profile;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class getAvgTime extends TagSupport implements recConst
{
    
    /**
     * Key of the timing record inside the statistics table; it must match the label given to
     * recordTime.
     */
    private String label = null;
    /**
     * Any value other than APPLICATION, after upper-casing, selects the session table.
     */
    private String scope = "APPLICATION";
    /**
     * When set, the result goes into a page attribute with this name instead of the page output.
     */
    private String id = null;
    
    /**
     * Get the label
     * 
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }
    
    /**
     * Set the label
     *
     * @param label the label
     */
    public void setLabel(String label)
    {
        this.label = label;
    }
    
    /**
     * Get the variable
     * 
     * @return id
     */
    public String getId()
    {
        return id;
    }
    
    /**
     * Set the variable
     * 
     * @param var the variable
     */
    public void setId(String var)
    {
        id = var;
    }
    
    /**
     * Set where to read the statistics from
     * 
     * @param value APPLICATION or SESSION
     */
    public void setScope(String value)
    {
        // Upper-cased so that application or Application match the APPLICATION check in doEndTag.
        scope = value.toUpperCase();
    }
    
    /**
     * Get where to read the statistics from
     * 
     * @return SESSION or APPLICATION
     */
    public String getScope()
    {
        return scope;
    }
    
    /**
     *
     * performs end tag processing 
     *
     */
    public int doEndTag()
    throws JspException
    {
        Hashtable t = null;
        long ret = 0;
        
        if (scope.equals("APPLICATION"))
        {
            //
            //
            //    Get hashtable
            //
            //
            t =(Hashtable)pageContext.getAttribute(LOGTABLE,pageContext.APPLICATION_SCOPE);
            if (t == null)
                throw new JspException("Could not get statistics");
            //
            //
            //    Get time structure
            //
            //
            timeRec s = (timeRec)t.get(label);
            if (s == null)
                throw new JspException("Could not get statistics for label " + label);
            
            // Locks the same record that recordTime.saveApplication locks while adding a sample,
            // so the sum and count are read together.
            synchronized(s)
            {
                ret = s.getAvg();
            }
        }
        else
        {
            //
            //
            //    Get session
            //
            //
            HttpSession session=pageContext.getSession();
            // Checked before the table lookup so a request without a session gets its own error.
            if (session == null)
                throw new JspException("Could not get session");

            //
            //
            //    Get hashtable
            //
            //
            t=(Hashtable)pageContext.getAttribute(LOGTABLE,pageContext.SESSION_SCOPE);
            if (t == null)
                throw new JspException("Could not get statistics");
            //
            //
            //    Get time structure
            //
            //
            timeRec s = (timeRec)t.get(label);
            if (s == null)
                throw new JspException("Could not get statistics for label " + label);
            
            // No lock here, since recordTime.saveSession also adds session samples without one.
            ret = s.getAvg();
            
        }

        // Example: samples of 10 and 15 ms average 12.5, truncated to 12, which is stored as Long
        // 12 or written as the text 12.
        if (id != null)
            pageContext.setAttribute(id,new Long(ret),PageContext.PAGE_SCOPE);
        else
        {
           JspWriter out = pageContext.getOut();
           try
           {
                out.write("" + ret);
           }
           catch (Exception e)
           {
                throw new JspException("Could not write data!");
           }
        
        }
        
        // Clears the attributes after each use so a pooled instance does not carry over label,
        // scope or id.
        dropData();
        
        
        return TagSupport.EVAL_PAGE;
    }
    
    
    public void release()
    {
        dropData();
    }
    
    private void dropData()
    {
        label = null;
        scope = "APPLICATION";
        id = null;
    }
    
}
