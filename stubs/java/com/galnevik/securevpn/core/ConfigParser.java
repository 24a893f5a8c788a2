// Stand-in for OpenVPN for Android's ConfigParser: reads an .ovpn text into a VpnProfile.
package com.galnevik.securevpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {

	public static class ConfigParseError extends Exception {
		public ConfigParseError(String msg) {
			super(msg);
		}
	}

	// Directive -> every occurrence's arguments (an inline block gives its text as the one argument).
	private final Map<String, List<String[]>> mOptions = new HashMap<>();

	public void parseConfig(Reader reader) throws IOException, ConfigParseError {
		BufferedReader br = new BufferedReader(reader);
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
				continue;
			}
			// Splits on whitespace only, so quoted or backslash-escaped arguments are not joined
			// the way OpenVPN's own config syntax joins them.
			String[] words = line.split("\\s+");
			if (words[0].matches("<[a-z0-9-]+>")) {
				String tag = words[0].substring(1, words[0].length() - 1);
				StringBuilder body = new StringBuilder();
				while (true) {
					String l = br.readLine();
					if (l == null) {
						throw new ConfigParseError("Unterminated <" + tag + "> block");
					}
					if (l.trim().equals("</" + tag + ">")) {
						break;
					}
					body.append(l).append('\n');
				}
				add(tag, new String[] {body.toString()});
			} else if (words[0].matches("[a-z][a-z0-9-]*")) {
				String[] args = new String[words.length - 1];
				System.arraycopy(words, 1, args, 0, args.length);
				add(words[0], args);
			} else {
				throw new ConfigParseError("Unrecognised line: " + line);
			}
		}
	}

	private void add(String name, String[] args) {
		if (!mOptions.containsKey(name)) {
			mOptions.put(name, new ArrayList<String[]>());
		}
		mOptions.get(name).add(args);
	}

	private String first(String name, String def) {
		List<String[]> values = mOptions.get(name);
		return values == null || values.get(0).length == 0 ? def : values.get(0)[0];
	}

	// Uses the first remote; its port and proto fall back to the `port` and `proto` directives.
	public VpnProfile convertProfile() throws ConfigParseError {
		List<String[]> remotes = mOptions.get("remote");
		if (remotes == null || remotes.get(0).length == 0) {
			throw new ConfigParseError("No usable remote");
		}
		// Only the first remote is used, whereas OpenVPN for Android turns each remote line into
		// its own connection entry.
		String[] remote = remotes.get(0);
		VpnProfile profile = new VpnProfile();
		profile.mServerName = remote[0];
		profile.mServerPort = remote.length > 1 ? remote[1] : first("port", "1194");
		profile.mProto = remote.length > 2 ? remote[2] : first("proto", "udp");
		try {
			int port = Integer.parseInt(profile.mServerPort);
			if (port < 1 || port > 65535) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new ConfigParseError("Bad remote port: " + profile.mServerPort);
		}
		profile.mName = profile.mServerName;
		profile.mCaFilename = first("ca", null);
		profile.mClientCertFilename = first("cert", null);
		profile.mClientKeyFilename = first("key", null);
		profile.mTLSAuthFilename = first("tls-auth", null);
		return profile;
	}
}
