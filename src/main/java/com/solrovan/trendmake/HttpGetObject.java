package com.solrovan.trendmake;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET 通信クラス
 * connect() sends the request; getString() then gives the answer's body, read as UTF-8.
 */
public class HttpGetObject {

	private URL url;
	// レスポンス本文（connectが成功するまではnull）
	private String responseText = null;

	public HttpGetObject(URL url) {
		this.url = url;
	}

	/**
	 * True only when the server answered 200. Any other answer, or an I/O error, gives false and
	 * leaves no body to read.
	 */
	public boolean connect() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// 本文の読み込み
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			is.close();
			responseText = body.toString("UTF-8");
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public String getString() {
		return responseText;
	}
}
