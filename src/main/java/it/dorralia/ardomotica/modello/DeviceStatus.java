/*
 * Holds one snapshot of the device as read by the update service: the active velocity, the
 * velocity set by the timer, the timer value, the temperature and the time of the reading. The
 * service stores it as a persistent bean and compares the stored copy with each new reading.
 */
package it.dorralia.ardomotica.modello;

import java.util.Date;

public class DeviceStatus {
	
	private int velocity;
	private int timedVelocity;
	private long timer;
	private double temp;
	private Date lastUpdate;
	
	/**
	 * The status and timedStatus arguments fill velocity and timedVelocity.
	 */
	public DeviceStatus(int status, int timedStatus, long timer, double temp, Date lastUpdate) {
		super();
		this.velocity = status;
		this.timedVelocity = timedStatus;
		this.timer = timer;
		this.temp = temp;
		this.lastUpdate = lastUpdate;
	}

	public int getVelocity() {
		return velocity;
	}

	public int getTimedVelocity() {
		return timedVelocity;
	}

	public long getTimer() {
		return timer;
	}

	public double getTemp() {
		return temp;
	}
	
	/**
	 * Only a positive timer counts as enabled, so zero and negative values both mean no timer.
	 */
	public boolean isTimerEnabled() {
		return timer > 0;
	}
	
	public void setVelocity(int velocity) {
		this.velocity = velocity;
	}
	public void setTimedVelocity(int timedVelocity) {
		this.timedVelocity = timedVelocity;
	}
	public void setTimer(long timer) {
		this.timer = timer;
	}
	
	public Date getLastUpdate() {
		return lastUpdate;
	}
	
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	@Override
	public String toString() {
		return "DeviceStatus{" +
				"velocity=" + velocity +
				", timedVelocity=" + timedVelocity +
				", timer=" + timer +
				", temp=" + temp +
				", lastUpdate=" + lastUpdate +
				'}';
	}
	
	
}
