/*
 * Accumulates durations, keeping the smallest, the largest, a count and a sum; the average
 * truncates, so 10 and 15 give 12.
 */
package com.cj.profile;

public class timeRec
{
    
    /**
     * Stays -1 until the first add.
     */
    private long min = -1;
    private long max = -1;
    private long count = 0;
    private double sum = 0;
     
    public void add(long t)
    {
        if (count == 0)
        {
            min = t;
            max = t;
        }
        else
        {
            if(t<min)
                min = t;
            if(t>max)
                max = t;
        }
        count++;
        sum += t;
    }
    
    public long getMin()
    {
        return min;
    }
    
    public long getMax()
    {
        return max;
    }
    
    public long getAvg()
    {
        if (count == 0)
            return 0;
        return (long)(sum/count);
    }
    
    
}
