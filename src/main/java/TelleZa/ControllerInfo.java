package TelleZa;

public class ControllerInfo {
	private int ckey;
	private int nextUnitNunber;
	
	public ControllerInfo(int _ckey) {
		this.ckey = _ckey;
		nextUnitNunber = 0;
	}
	
	public int getCkey() {
		return this.ckey;
	}
	
	public int getNextInitNunber() {
		return this.nextUnitNunber;
	}
	
	/**
	 * Unit number 7 is skipped: after 6 the next number is 8.
	 */
	public void incrementNextUnitNumber() {
		nextUnitNunber++;
		if(nextUnitNunber==7) {
			nextUnitNunber = nextUnitNunber + 1;
		}
	}

	public void setNextNunber(int init) {
		nextUnitNunber = init;
	}
}
