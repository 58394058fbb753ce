/*
 * Uploads a local file to a remote endpoint by streaming its raw bytes in one HTTP POST, with the
 * name, size and target path sent as headers. While streaming, it computes a SHA-256 of the bytes
 * sent. It then parses the JSON reply and throws unless the reply reports success and the same
 * hash. Any failure is logged with the byte count reached and rethrown, and the connection is
 * disconnected in every case.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.FileTransferResponse;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class JDK8FileTransfer implements FileTransfer {
	

	@Override
	public void transferTo(String url,
	                        File file,
	                        String targetPath)
		throws Exception {
		
		// The size read here sets both the X-File-Size header and the fixed streaming length, so
		// if the bytes streamed differ from it, the fixed-length stream fails.
		final long declaredSize = Files.size(file.toPath());
		Util.log.info("to transfer file: " + file.toPath() + ", file declaredSize : " + declaredSize);
		URL pushUrl = URI.create(url).toURL();
		
		HttpURLConnection conn = (HttpURLConnection) pushUrl.openConnection();
		int actualRead = 0;
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(300000);
			conn.setRequestProperty("Content-Type",
				"application/octet-stream");
			conn.setRequestProperty("X-Filename",
				file.getName());
			conn.setRequestProperty("X-File-Size",
				Long.toString(declaredSize));
			conn.setRequestProperty("X-Filepath",
				targetPath);
			
			// Fixed-length mode lets HttpURLConnection stream the body directly instead of
			// buffering the whole file in memory.
			conn.setFixedLengthStreamingMode(declaredSize);
			
			// Hashing each chunk as it is written gives the digest of exactly the bytes sent, with
			// no second pass over the file.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buf = new byte[262144]; // 256KB
			try (InputStream in = Files.newInputStream(file.toPath());
			     OutputStream out = conn.getOutputStream()) {
				int n;
				while ((n = in.read(buf)) >= 0) {
					md.update(buf, 0, n);
					out.write(buf, 0, n);
					actualRead += n;
				}
				out.flush();
			}
			Util.log.info("data stream declaredSize : " + actualRead + " =? " + declaredSize + ", file: " + file.toPath());
			String sha256 = Util.toHex(md.digest());
			
			int code = conn.getResponseCode();
			// Any status outside 200-299, such as 404 or 500, aborts with the error body in the
			// message.
			if (code / 100 != 2) {
				String err = readAllAndCloseStream(conn.getErrorStream());
				throw new IOException("Push failed, code=" + code + ", err=" + err);
			}
			
			String result =
				readAllAndCloseStream(conn.getInputStream());
			Util.log.info("file transfer response: " + result + " , url: " + url
				+ ", local file: " + file.getAbsoluteFile()+ ", targetPath: "+targetPath);
			
			final FileTransferResponse fileTransferResponse =
				JSONAccessor.impl().read(result,
					FileTransferResponse.class);
			
			// A null reply, a false success flag or a hash that differs from the one computed
			// while sending each counts as a failed transfer.
			if (fileTransferResponse == null ||
				!fileTransferResponse.isSuccess() ||
				Util.compare2(fileTransferResponse.getSha256(),
					sha256) != 0) {
				throw new IllegalStateException("file transfer error: "
					+ " , url: " + url
					+ ", local file: " + file.getAbsoluteFile()
					+ ", targetPath: "+targetPath);
			}
		} catch (Exception e) {
			Util.log.error("transfer file failed, file={}, declaredSize={}, actualRead={}, targetPath={}, url={}",
				file.toPath(), declaredSize, actualRead, targetPath, url, e);
			// After logging, the original exception is rethrown unchanged, so the caller still
			// sees the real cause.
			throw e;
		} finally {
			conn.disconnect();
		}
	}
	
	
	/**
	 * Returns the whole stream as UTF-8 text and closes it; a null stream, which getErrorStream
	 * can return, yields an empty string.
	 */
	private static String readAllAndCloseStream(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			return new String(Util.getBytes(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
	


	
}
