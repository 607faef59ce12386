package com.ralrevio.connector.firmware;

import android.content.Context;

import java.io.File;

/**
 * A firmware release: its version number and where its files are downloaded from and kept.
 */
public class FirmwareVersion {

	public enum FirmwareFileType {
		WFFIRMWARE(".wffirmware");

		private final String extension;

		private FirmwareFileType(String extension) {
			this.extension = extension;
		}

		public String getExtension() {
			return extension;
		}
	}

	private final String versionNumber;
	private final String baseUrl;

	/**
	 * @param baseUrl the download URL without the file type's extension
	 */
	public FirmwareVersion(String versionNumber, String baseUrl) {
		this.versionNumber = versionNumber;
		this.baseUrl = baseUrl;
	}

	public String getDownloadUrl(FirmwareFileType type) {
		return baseUrl + type.getExtension();
	}

	/**
	 * The file in the app's files directory that the download is kept in, named after the
	 * release's file on the server (the last part of its URL), e.g. firmware_hx-1.2.3.wffirmware,
	 * so that two products' releases of the same version never share a file.
	 */
	public File getDownloadFile(Context context, FirmwareFileType type) {
		return new File(context.getFilesDir(),
				"firmware_" + baseUrl.substring(baseUrl.lastIndexOf('/') + 1) + type.getExtension());
	}

	@Override
	public String toString() {
		return "FirmwareVersion [" + versionNumber + ", " + baseUrl + "]";
	}
}
