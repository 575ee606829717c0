package com.cj.profile;

import java.io.FileWriter;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

//-------------------------------------------------------------------
/**
 *
 * recordTime
 * 
 *     Captures time information about a code section.
 *
 */
//-------------------------------------------------------------------

public class recordTime extends BodyTagSupport implements recConst
{
    
    /**
     * The tag's body is timed from doInitBody to doAfterBody and the elapsed milliseconds are
     * added under label.
     */
    private String label = null;
    private String log = null;
    private boolean cond = true;
    private long t0 = 0;
    private long t = 0;
    /**
     * Static so that every instance shares one lock per log file path.
     */
    private static Hashtable locks = new Hashtable();
    
    
    /**
     * Set the condition
     *
     * @param cond the condition
     */
    public void setCond (boolean cond)
    {
        this.cond = cond;
    }
    
    
    /**
     * Get the condition
     *
     * @return the condition
     */
    public boolean getCond()
    {
        return this.cond;
    }
    
    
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
     * Get the log location
     * 
     * @return the log location
     */
    public String getLog()
    {
        return log;
    }
    
    /**
     * Set the log location
     * 
     * @param log the log location
     */
    public void setLog(String log)
    {
        this.log = log;
    }
    
    /**
     * Process init body
     *
     * @throws JspException
     */
    public void doInitBody() throws JspException
    {
        // Called only when the body is buffered, which is what BodyTagSupport's doStartTag
        // requests by default.
        t0 = System.currentTimeMillis();
    }
    
    /**
     *
     * Process body. Save timing data in session and application context
     *
     */
    public int doAfterBody() throws JspException
    {
        
        // When cond is false nothing is recorded, but the body is still copied to the page.
        if (cond)
        {
            t = System.currentTimeMillis();

            //
            //
            // Get session (may be null)
            //
            //
            HttpSession session = pageContext.getSession();
        
            //
            //
            //    Log data in session context
            //
            //
            if (session != null)
                saveSession(label,t-t0);
        
            // The application table is always updated, with or without a session.
            saveApplication(label,t-t0);
        
            //
            //
            // write log 
            //
            //
            if (log!= null)
                writeLog(log,label,session,t-t0);
        }

        // The body is copied out after timing, so the time spent writing it is not counted.
        BodyContent body=getBodyContent();
        if (body != null)
        {
            String bodyString = body.getString();
            if (bodyString != null)
            {
                try{
                    body.getEnclosingWriter().write(bodyString);
                }
                catch (Exception e)
                {
                    throw new JspException("Could not write body!");
                }
            }
        }
        // SKIP_BODY means the body is evaluated only once.
        return BodyTagSupport.SKIP_BODY;
    }
    
    
    public int doEndTag()
    throws JspException
    {
        // Resets attributes and timestamps so a pooled handler starts from defaults.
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
        log = null;
        cond = true;
        t = 0;
        t0 = 0;
    }
    
    public void saveSession(String label,long time)
    {
       
       //
       //
       //    Get hashtable
       //
       //
       Hashtable t=(Hashtable)pageContext.getAttribute(LOGTABLE,pageContext.SESSION_SCOPE);
       // The first use in a session creates the table and binds it under LOGTABLE.
       if (t == null)
       {
           t = new Hashtable();
           pageContext.setAttribute(LOGTABLE,t,pageContext.SESSION_SCOPE);
       }
       //
       //
       //    Get time structure
       //
       //
       timeRec s = (timeRec)t.get(label);
       if (s == null)
       {
           s = new timeRec();
           t.put(label,s);
       }
       
       // Each new record is added to right away, so a record present in the table normally has at
       // least one sample.
       s.add(time);
    }
    
    public void saveApplication(String label,long time)
    {
       
       //
       //
       //    Get hashtable
       //
       //
       Hashtable t;
       // Locked so that two first requests do not each bind a table of their own.
       synchronized(pageContext.getServletContext())
       {
           t=(Hashtable)pageContext.getAttribute(LOGTABLE,pageContext.APPLICATION_SCOPE);
           if (t == null)
           {
               t = new Hashtable();
               pageContext.setAttribute(LOGTABLE,t,pageContext.APPLICATION_SCOPE);
           }
       }
       //
       //
       //    Get time structure
       //
       //
       timeRec s = (timeRec)t.get(label);
       if (s == null)
       {
           t.putIfAbsent(label,new timeRec());
           s = (timeRec)t.get(label);
       }

       // Readers of the application table lock the same record.
       synchronized(s)
       {
           s.add(time);
       }
    }
    
    private void writeLog(String log,String label,HttpSession session,long time)
    throws JspException
    {
        StringBuffer entry = new StringBuffer("");
        
        // One tab-separated line: date, label, session id or "-", and elapsed milliseconds.
        entry.append(new Date().toString());
        entry.append("\t");
        entry.append(label);
        entry.append("\t");
        
        if (session == null)
            entry.append("-");
        else
            entry.append(session.getId());
        entry.append("\t");
        entry.append(time + "");
        entry.append("\n");
        
        String line = entry.toString();
        
        //
        //    Obtain lock for this log
        //
        Object lock = locks.get(log);
        if (lock == null)
        {
            locks.putIfAbsent(log,new Object());
            lock = locks.get(log);
        }
        try
        {
            // Locking per path keeps lines from concurrent requests to the same file from
            // interleaving.
            synchronized(lock)
            {
                // The second argument opens the file in append mode, so earlier lines are kept.
                FileWriter fw = new FileWriter(log,true);
                try
                {
                    fw.write(line,0,line.length());
                    fw.flush();
                }
                finally
                {
                    fw.close();
                }
            }
            
        }
        catch(Exception e)
        {
            throw new JspException("Could not write log file " + log);
        }
        
    }
    
}
