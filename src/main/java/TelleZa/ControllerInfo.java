/*
 * Tracks one controller key and the next unit number to assign to a device on that controller,
 * starting at 0.
 */
package TelleZa;

public class ControllerInfo {
	private int ckey;
	private int nextUnitNumber;
	
	public ControllerInfo(int _ckey) {
		this.ckey = _ckey;
		nextUnitNumber = 0;
	}
	
	public int getCkey() {
		return this.ckey;
	}
	
	public int getNextUnitNumber() {
		return this.nextUnitNumber;
	}
	
	/**
	 * Unit number 7 is skipped, so counting from 6 goes to 8.
	 */
	public void incrementNextUnitNumber() {
		nextUnitNumber++;
		if(nextUnitNumber==7) {
			nextUnitNumber = nextUnitNumber + 1;
		}
	}

	/**
	 * Sets the value directly without the skip, so passing 7 leaves it at 7.
	 */
	public void setNextUnitNumber(int init) {
		nextUnitNumber = init;
	}
}
