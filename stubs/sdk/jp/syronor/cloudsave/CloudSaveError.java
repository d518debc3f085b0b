// Stand-in for the maker's cloud-save SDK: the error a cloud-save call reports.
package jp.syronor.cloudsave;

public class CloudSaveError {

	/** Not signed in to the sign-in service. */
	public static final int NOT_LOGGED_IN = 1;
	/** The cloud-save server could not be reached. */
	public static final int SERVER_UNREACHABLE = 2;

	public final int error;
	public final String info;

	public CloudSaveError(int error, String info) {
		this.error = error;
		this.info = info;
	}

	@Override
	public String toString() {
		return error + ":" + info;
	}
}
