/*
 * Serializable holder for a link between a trainer and a trainee. It records the initiating user,
 * whether each side has approved, whether all horses are shared, when the link was established, a
 * guid and an external id. All fields are public, so the accessors and direct field access reach
 * the same state.
 */
package com.belvavia.model.connections;

import com.belvavia.model.User;

import java.io.Serializable;
import java.util.Date;

public class TrainerConnection implements Serializable {
    
    /**
     * Starts false. Only setAllHorsesShared or a direct field write changes it.
     */
    public boolean allHorsesShared;
    public User trainer;
    public User trainee;
    public User initiator;
    /**
     * guid and externalId are separate strings, and nothing here keeps them in step.
     */
    public String guid;
    public boolean trainerApproved;
    public boolean traineeApproved;
    /**
     * R_isOffer has no accessor and is reached only as a public field.
     */
    public boolean R_isOffer;
    public Date establishDate;
    
    public String externalId;
    
    public String getExternalId()
    {
        return externalId;
    }
    
    public void setExternalId( String externalId )
    {
        this.externalId = externalId;
    }
    
    public Date getEstablishDate()
    {
        return establishDate;
    }
    
    public void setEstablishDate( Date establishDate )
    {
        this.establishDate = establishDate;
    }
    
    public TrainerConnection()
    {
        // Sets R_isOffer to false explicitly, the same value a boolean field would default to.
        this.R_isOffer = false;
    }
    
    public String getGuid()
    {
        return guid;
    }
    
    public void setGuid( String guid )
    {
        this.guid = guid;
    }
    
    public User getTrainer()
    {
        return trainer;
    }
    
    public void setTrainer( User trainer )
    {
        this.trainer = trainer;
    }
    
    public User getTrainee()
    {
        return trainee;
    }
    
    public void setTrainee( User trainee )
    {
        this.trainee = trainee;
    }
    
    public User getInitiator()
    {
        return initiator;
    }
    
    public void setInitiator( User initiator )
    {
        this.initiator = initiator;
    }
    
    public boolean isTrainerApproved()
    {
        return trainerApproved;
    }
    
    public void setTrainerApproved( boolean trainerApproved )
    {
        this.trainerApproved = trainerApproved;
    }
    
    public boolean isTraineeApproved()
    {
        return traineeApproved;
    }
    
    public void setTraineeApproved( boolean traineeApproved )
    {
        this.traineeApproved = traineeApproved;
    }
    
    public boolean isAllHorsesShared()
    {
        return allHorsesShared;
    }
    
    public void setAllHorsesShared( boolean allHorsesShared )
    {
        this.allHorsesShared = allHorsesShared;
    }
}
