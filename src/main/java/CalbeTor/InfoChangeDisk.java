package CalbeTor;

/**
 * One changed area of a disk, start and length in bytes, as the host reports it.
 */
public class InfoChangeDisk {
	private final String SEPARADOR_VALORES = ",";
	private long start;
	private long length;

	public InfoChangeDisk(long _start, long _length) {
		this.start = _start;
		this.length = _length;
	}

	/**
	 * The line written for this area in the backup list: "start,length".
	 */
	public String getValuesFormatados() {
		return start + SEPARADOR_VALORES + length;
	}
}
