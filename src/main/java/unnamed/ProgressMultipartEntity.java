/*
 * A multipart request body that reports upload progress and can stop mid-write. writeTo wraps the
 * destination in ProgressOutputStream, sized by the entity's content length. Before each bulk
 * write the stream asks the listener whether to stop, and it reports progress each time the
 * whole-number percentage changes.
 */
package unnamed;

import com.dalderel.app.exception.CancelOperationException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public ProgressMultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		super.writeTo(new ProgressOutputStream(outputStream, listener, getContentLength()));
	}

	public static interface ProgressListener {

		void onProgress(float percentage);

		boolean isCancelled();
	}

	public static class ProgressOutputStream extends FilterOutputStream {

		private long  totalBytes;
		private long bytesWritten;
		private final ProgressListener listener;
		private int lastPercent;

		public ProgressOutputStream(final OutputStream out, final ProgressListener listener, long totalBytes) {
			super(out);
			this.listener = listener;
			this.bytesWritten = 0;
			this.totalBytes = totalBytes;
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException, CancelOperationException {

			// Cancellation is checked before writing, so a cancelled upload stops between chunks
			// without sending the next one.
			if (listener.isCancelled()) {
				throw new CancelOperationException();
			}

			out.write(buffer, offset, length);
			bytesWritten += length;
			// Both counts are scaled by 1000 before dividing, so 250000 of 1000000 bytes gives 250
			// / 1000 * 100 = 25.
			float percentage = bytesWritten / 1e3f / (totalBytes / 1e3f) * 100;
			// lastPercent starts at 0, so the first report comes at 1 percent and later ones only
			// when the integer part changes.
			if ((int) percentage != lastPercent) {
				listener.onProgress(percentage);
				lastPercent = (int) percentage;
			}
		}

		/**
		 * Single-byte writes update progress the same way but do not consult isCancelled.
		 */
		@Override
		public void write(final int oneByte) throws IOException {

			out.write(oneByte);
			bytesWritten += 1;
			float percentage = bytesWritten / 1e3f / (totalBytes / 1e3f) * 100;
			if ((int) percentage != lastPercent) {
				listener.onProgress(percentage);
				lastPercent = (int) percentage;
			}

		}
	}
}
