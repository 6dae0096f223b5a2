package com.elrero.centaur.android;

import android.content.Context;
import android.content.res.AssetManager;

import com.elrero.common.MiLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class AccessPinning {
	/**
	 * Sizes the array from available() and reads until it is full or the stream ends. The stream is closed on both paths, and
	 * read errors are logged and rethrown.
	 */
	public static byte[] getCertFromAssets(AssetManager assets, String certname) throws IOException {
		InputStream cfgIs = null;
		try {
			cfgIs = assets.open(ASSETFOLDER + "/" + certname);
			int size = cfgIs.available();
			byte[] buffer = new byte[size];
			int total = 0;
			int n;
			while (total < size && (n = cfgIs.read(buffer, total, size - total)) != -1) {
				total += n;
			}
			if (total < size) {
				buffer = Arrays.copyOf(buffer, total);
			}
			cfgIs.close();
			return buffer;
		} catch (IOException e) {
			MiLog.e(TAG, "failed to extract cert file '" + certname + "'");
			if (cfgIs != null) {
				cfgIs.close();
			}
			throw e;
		}
	}

	private static final String TAG = "AccessPinning";

	public static final String ASSETFOLDER = "pinning";

	public AccessPinning() {

	}
	
	/**
	 * Matches the server name against the certificate file names in the assets
	 * and applies the matched certificate for pinning.
	 */
	public boolean findAccessEndpoints(Context ctx, String serverName, VpnConfiguration config) {
		String match;
		
		if (serverName == null) {
			return false;
		}

		MiLog.d(TAG, "findAccessEndpoints: '"+serverName+"'");
		
		AssetManager assets = ctx.getAssets();
		serverName = serverName.toLowerCase();

		try {
			for (String asset : assets.list(ASSETFOLDER)) {
				int lastDot = asset.lastIndexOf(".");
				// Skips names with no dot or with only a leading dot.
				if (lastDot > 0) {
					match = asset.substring(0, lastDot).toLowerCase();
	
					MiLog.d(TAG, "checking '"+match+"'");
	
					// The file name without its extension may occur anywhere in the server name:
					// "example.com.crt" matches "vpn.example.com". The first listed asset that
					// matches wins.
					if (serverName.lastIndexOf(match) != -1) {
						MiLog.d(TAG, "matched '"+match+"'");
						config.setDecodedSentryCertificate(getCertFromAssets(assets, asset));
						return true;
					}
				}
			}
		}
		catch (IOException e) {
			MiLog.d(TAG, "exception: " + e);
		}

		MiLog.d(TAG, "using SentryCertificate KVP for pinning");
		return false;
	}
}
