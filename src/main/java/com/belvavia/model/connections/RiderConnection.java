/*
 * Plain holder for a link between a rider and a horse owner. It records which user initiated the
 * link, whether each side has approved it, when it was established, and an external id. All fields
 * are public, so the accessors and direct field access reach the same state.
 */
package com.belvavia.model.connections;

import com.belvavia.model.User;

import java.util.Date;

public class RiderConnection {
    
    public User rider;
    public User horseOwner;
    public User initiator;
    /**
     * Both approval flags start false until they are set.
     */
    public boolean riderApproved;
    public boolean horseOwnerApproved;
    /**
     * R_isOffer has no accessor and is reached only as a public field. It defaults to false.
     */
    public boolean R_isOffer;
    public Date establishDate;
    
    public String externalId;
    
    public Date getEstablishDate()
    {
        return establishDate;
    }
    
    public void setEstablishDate( Date establishDate )
    {
        this.establishDate = establishDate;
    }
    
    public String getExternalId()
    {
        return externalId;
    }
    
    public void setExternalId( String externalId )
    {
        this.externalId = externalId;
    }
    
    public User getRider()
    {
        return rider;
    }
    
    public void setRider( User rider )
    {
        this.rider = rider;
    }
    
    public User getHorseOwner()
    {
        return horseOwner;
    }
    
    public void setHorseOwner( User horseOwner )
    {
        this.horseOwner = horseOwner;
    }
    
    public User getInitiator()
    {
        return initiator;
    }
    
    public void setInitiator( User initiator )
    {
        this.initiator = initiator;
    }
    
    public boolean isRiderApproved()
    {
        return riderApproved;
    }
    
    public void setRiderApproved( boolean riderApproved )
    {
        this.riderApproved = riderApproved;
    }
    
    public boolean isHorseOwnerApproved()
    {
        return horseOwnerApproved;
    }
    
    public void setHorseOwnerApproved( boolean horseOwnerApproved )
    {
        this.horseOwnerApproved = horseOwnerApproved;
    }
}
