/*
 * Downloads one file into Constants.WEL_SRC by splitting its length into threadCount byte ranges.
 * A HEAD request gets the length and the file is preallocated to that size. Each DownloadThread
 * then fetches its range with a Range header and writes at its own offset. download blocks until
 * every thread joins, rethrows the first recorded error in thread order, and deletes the file on
 * any failure.
 */
package cn.dravivan.mobile;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多线程分段下载到 Constants.WEL_SRC
 */
public class MulThreadDownload {

	/** 正在进行的下载数 */
	private static final AtomicInteger downCount = new AtomicInteger();

	/**
	 * The counter is static, so any instance reports downloads that other instances started.
	 */
	public int getDownCount() {
		return downCount.get();
	}

	/** 分 threadCount 段下载 path 指向的文件, 下载完成后返回 */
	public void download(String path, int threadCount) throws Exception {
		downCount.incrementAndGet();
		File file = new File(Constants.WEL_SRC, path.substring(path.lastIndexOf('/') + 1));
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestMethod("HEAD");
			// Returns -1 when the server sends no length; that case and zero both abort before any
			// file is created.
			long length = conn.getContentLengthLong();
			conn.disconnect();
			if (length <= 0) {
				throw new Exception("unknown length: " + path);
			}
			file.getParentFile().mkdirs();
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			// Preallocating lets threads finish in any order without leaving gaps.
			raf.setLength(length);
			raf.close();
			// Ceiling division: a length of 10 with 3 threads gives a block of 4 and the ranges
			// 0-3, 4-7 and 8-9. threadCount must be positive, because zero divides by zero here.
			long block = (length + threadCount - 1) / threadCount;
			DownloadThread[] threads = new DownloadThread[threadCount];
			for (int i = 0; i < threadCount; i++) {
				threads[i] = new DownloadThread(path, file, i * block,
						Math.min(length, (i + 1) * block) - 1);
				threads[i].start();
			}
			for (DownloadThread thread : threads) {
				thread.join();
				// join makes the thread's write to error visible here.
				if (thread.error != null) {
					throw thread.error;
				}
			}
		} catch (Exception e) {
			file.delete();
			throw e;
		} finally {
			downCount.decrementAndGet();
		}
	}

	private static class DownloadThread extends Thread {
		private final String path;
		private final File file;
		private final long start, end;
		private Exception error;

		DownloadThread(String path, File file, long start, long end) {
			this.path = path;
			this.file = file;
			this.start = start;
			this.end = end;
		}

		@Override
		public void run() {
			// An empty range needs no request.
			if (start > end) {
				return;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				// Only 206 proves that just this range was sent; a 200 would stream the whole file
				// from this offset over the other ranges.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					throw new Exception("no range served: " + conn.getResponseCode());
				}
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				raf.seek(start);
				Utils.copy(conn.getInputStream(), Channels.newOutputStream(raf.getChannel()));
			} catch (Exception e) {
				error = e;
			}
		}
	}
}
