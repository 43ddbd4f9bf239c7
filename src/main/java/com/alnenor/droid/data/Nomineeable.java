/*
 * Common serializable view of something that can be nominated, with an id, display text, image,
 * coordinates and address; getNomineeableType tells which of two kinds it is.
 */
package com.alnenor.droid.data;

import java.io.Serializable;

public interface Nomineeable extends Serializable
{
    public enum NomineeableType
    {
        INTERNAL, GOOGLE
    }

    public void setNid(int nid);
    public int getNid();
    public String getTitle();
    public String getSubtitle();
    public String getBody();
    public String getImage();
    public Object getTag();
    public double getLat();
    public double getLon();
    public String getAddress();
    public boolean isInternal();
    
    public NomineeableType getNomineeableType();
}
