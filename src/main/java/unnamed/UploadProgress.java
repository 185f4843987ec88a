/*
 * Only holds the Listener type, which adds nothing to ProgressMultipartEntity.ProgressListener.
 */
package unnamed;

/**
 * Progress of an upload, as the upload streams report it.
 */
public class UploadProgress {

	public interface Listener extends ProgressMultipartEntity.ProgressListener {
	}
}
