/*
 * Holds a timestamp entity given at construction; nothing here reads it.
 */
package quarerio.model;

import quarerio.entities.TimeStampEntity;

public class TimeStamp {
	
	private TimeStampEntity entity;
	public TimeStamp(TimeStampEntity entity){
		this.entity = entity;
	}

}
