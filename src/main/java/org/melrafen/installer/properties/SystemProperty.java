/*
 * Static holder for installer configuration and platform checks. initialize runs once: it loads
 * the bundled system.properties into mProperty, makes sure the per-user working directory exists,
 * and then applies a minimum-version check chosen from os.name. A second call throws. The getters
 * build paths, the launch command and the download URL from JVM properties and the loaded
 * properties. The URL and analytics getters read mProperty, so they rely on initialize having
 * loaded it. On systems that are neither Windows nor Mac, the check rewrites os.name and
 * os.version from /etc/redhat-release, which changes what the OS getters and getDownloadUrl see
 * later.
 */
package org.melrafen.installer.properties;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.melrafen.installer.exception.InitializationException;
import org.melrafen.installer.garuda.Communicator;
import org.melrafen.modeleditor.logger.Log;
import org.melrafen.installer.utility.Version;

public class SystemProperty
{

	private static final String D_TAG = SystemProperty.class.getSimpleName();
	/**
	 * Set only after every step of initialize succeeds, so an initialize that throws leaves this
	 * false and can be tried again.
	 */
	private static boolean isInitialized = false;
	public final static String APPLICATION_NAME = "MelraFen Installer";
	public final static String PROPERTY_USER_HOME = "user.home";
	public final static String PROPERTY_USER_DIR = "user.dir";
	public final static String PROPERTY_PROPERTIES = "pd-installer.properties";
	public final static String BATIK_CONFIGURATION_SUBDIRECTORY = ".pd-installer";
	private static final Properties mProperty = new Properties();
	private static boolean developmentMode = false;
	private static boolean loggingEnabled = false;

	private SystemProperty()
	{
	}

	public static void initialize() throws InitializationException
	{
		Log.i(D_TAG, "Setting up System...");
		if (isInitialized)
		{
			String msg = "System has initialized";
			throw new InitializationException(msg);
		}

		try
		{
			// The resource is resolved relative to this class's package. A read error is only
			// logged, and setup continues with whatever keys were loaded.
			mProperty.load(SystemProperty.class.getResourceAsStream("system.properties"));
		} catch (IOException ex)
		{
			Logger.getLogger(SystemProperty.class.getName())
					.log(Level.SEVERE, null, ex);
		}

		// For example, a home of /home/u gives /home/u/.pd-installer/ on Unix-like systems.
		String workingDir = getSystemWorkingDir();
		File dir = new File(workingDir);
		if (!dir.exists())
		{
			if (!dir.mkdirs())
			{
				String msg = "Cannnot create directory: " + workingDir;
				throw new InitializationException(msg);
			}
		}

		// Windows is tested first, so an os.name containing both "win" and "mac" gets the Windows
		// check. isOtherOS is true exactly when neither matches, so the last branch covers every
		// remaining name.
		if (isWinOS())
		{
			initWinOS();
		}
		else if (isMacOS())
		{
			initMacOS();
		}
		else if (isOtherOS())
		{
			initOtherOS();
		}
		isInitialized = true;
	}

	public static void initWinOS() throws InitializationException
	{
		String version = System.getProperty("os.version");
		Version checkVersion = new Version(version);
		// Any os.version that Version.compareTo places below 6.1 is rejected.
		if (checkVersion.compareTo("6.1") < 0)
		{
			String osName = System.getProperty("os.name");
			throw new InitializationException("Does not supported " + osName);
		}
	}

	public static void initMacOS() throws InitializationException
	{
		String version = System.getProperty("os.version");
		Version checkVersion = new Version(version);
		if (checkVersion.compareTo("10.6") < 0)
		{
			throw new InitializationException(
					"This Version is not supported :  MacOSX " + version);
		}
	}

	public static void initOtherOS() throws InitializationException
	{
		try
		{
			// getCanonicalPath resolves links, so the file they point to is read. If the file is
			// absent, FileNotFoundException is thrown and turned into an InitializationException
			// below.
			File releaseFile = new File("/etc/redhat-release");
			String targetPath = releaseFile.getCanonicalPath();
			// scan line
			BufferedReader reader = new BufferedReader(new FileReader(targetPath));
			String release = reader.readLine();
			reader.close();
			if (release == null)
			{
				throw new InitializationException("This OS is not supported.");
			}

			// For "CentOS release 6.4 (Final)", lastIndexOf gives 7, minus 1 is 6, so distribution
			// is "CentOS" without the trailing space. A line without "release" gives -2, and
			// subSequence then throws an unchecked exception that the catches below do not handle.
			int splitIndex = release.lastIndexOf("release") - 1;
			String distribution = release.subSequence(0, splitIndex).toString();
			// find release version text
			Pattern p = Pattern.compile("([1-9])([0-9]|\\.)*");
			Matcher m = p.matcher(release);
			if (!m.find())
			{
				throw new InitializationException("This OS is not supported.");
			}
			String version = m.group(0);
			distribution.toLowerCase();
			Version checkVersion = new Version(version);
			if (checkVersion.compareTo("5.0") < 0)
			{
				throw new InitializationException(release + "This OS is not supported");
			}

			// Overwrites the JVM properties. From here on getOSName returns the distribution, for
			// example "CentOS", and getOSVersion and getDownloadUrl use the parsed version.
			System.setProperty("os.name", distribution);
			System.setProperty("os.version", version);
			return;

		} catch (FileNotFoundException ex)
		{
			String msg = "This OS is not supported.";
			throw new InitializationException(msg, ex);
		} catch (IOException ex)
		{
			String msg = "This OS is not supported.";
			throw new InitializationException(msg, ex);
		}

	}

	public static void setLoggingEnabled(boolean b)
	{
		loggingEnabled = b;
	}

	public static boolean isLoggingEnabled()
	{
		return loggingEnabled;
	}

	public static void setEnvDevelopment(boolean b)
	{
		developmentMode = b;
	}

	public static boolean isEnvDevelopment()
	{
		return developmentMode;
	}

	public static boolean isMacOS()
	{
		return getOSName().toLowerCase().indexOf("mac") >= 0;
	}

	public static boolean isWinOS()
	{
		return getOSName().toLowerCase().indexOf("win") >= 0;
	}

	public static boolean isOtherOS()
	{
		return !isMacOS() && !isWinOS();
	}

	public static String getOSName()
	{
		return System.getProperty("os.name");
	}

	public static String getOSVersion()
	{
		return System.getProperty("os.version");
	}

	public static String getWorkingDir()
	{
		return System.getProperty(PROPERTY_PROPERTIES);
	}

	public static String getSystemWorkingDir()
	{
		return System.getProperty(PROPERTY_USER_HOME) + File.separator
				+ BATIK_CONFIGURATION_SUBDIRECTORY + File.separator;
	}

	/**
	 * In development mode this gives user.dir/resources/. Otherwise it is the relative path
	 * gadgets/<GADGET_ID>/, resolved against the process's current directory.
	 */
	public static String getResourceDir()
	{
		String userDir;
		if (isEnvDevelopment())
		{
			userDir = new StringBuilder(System.getProperty(PROPERTY_USER_DIR)).append(
					File.separator).append("resources").append(File.separator)
					.toString();
		}
		else
		{
			userDir = new StringBuilder("gadgets").append(File.separator)
					.append(Communicator.GADGET_ID).append(File.separator)
					.toString();
		}
		return userDir;
	}

	public static String getResource(String filepath)
	{
		return new StringBuilder(getResourceDir()).append(filepath).toString();
	}

	public static String getAppBootstrap()
	{
		String appPath = new StringBuilder("gadgets").append(File.separator)
				.append(Communicator.GADGET_ID).append(File.separator).toString();

		StringBuilder sb;
		if (isWinOS())
		{
			sb = new StringBuilder("cmd /c start javaw.exe -cp").append(" ");
		}
		else
		{
			sb = new StringBuilder("java -cp").append(" ");
		}

		return sb.append("\"").append(appPath).append("pd-installer.jar").append(File.pathSeparator)
				.append(appPath).append("libs/*\"").append(" ")
				.append("org.melrafen.installer.Launcher").toString();
	}

	public static String getMelraFenUrl()
	{
		// Properties.get returns null for an absent key, so this throws NullPointerException if
		// the key was not loaded. The other property getters behave the same way.
		return mProperty.get("melrafen.url").toString();
	}

	public static String getDownloadUrl()
	{
		StringBuilder downloadBuilder = new StringBuilder(
				SystemProperty.getMelraFenUrl());
		StringBuilder keybuilder = new StringBuilder("melrafen.applications");
		String key;
		String targetFileName;
		// The key suffix comes from Version.get(1) on Mac, is fixed on Windows, and comes from
		// Version.get(0) with an "el" prefix elsewhere. A suffix with no matching property returns
		// null rather than a URL.
		Version version = new Version(System.getProperty("os.version"));
		if (SystemProperty.isMacOS())
		{
			keybuilder.append(".macosx").append(version.get(1));
			key = keybuilder.toString();
			if (!mProperty.keySet().contains(key))
				return null;

			targetFileName = mProperty.get(key).toString();
			downloadBuilder.append(targetFileName);
			return downloadBuilder.toString();
		}
		else if (SystemProperty.isWinOS())
		{
			keybuilder.append(".windows");
			key = keybuilder.toString();
			if (!mProperty.keySet().contains(key))
				return null;

			targetFileName = mProperty.get(key).toString();
			downloadBuilder.append(targetFileName);
			return downloadBuilder.toString();
		}
		else if (SystemProperty.isOtherOS())
		{
			keybuilder.append(".el").append(version.get(0));
			key = keybuilder.toString();
			if (!mProperty.keySet().contains(key))
				return null;

			targetFileName = mProperty.get(key).toString();
			downloadBuilder.append(targetFileName);
			return downloadBuilder.toString();
		}
		else
			return null;
	}

	public static String getGoogleAnalyticsUUID()
	{
		return mProperty.get("googleanalytics.property_id").toString();
	}

	public static String getGoogleAnalyticsAction(String osInfo)
	{
		// The stored value is used as a format string, with osInfo filling its first specifier.
		return String.format(mProperty.get("googleanalytics.action").toString(),
				osInfo);
	}

	public static String getPropertyPath()
	{
		return SystemProperty.getSystemWorkingDir() + SystemProperty.PROPERTY_PROPERTIES;
	}

	public static String getTmpDir()
	{
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Runs whoami and reads its output until read reports end of stream or no more bytes are
	 * immediately available. The result is true only when the first line equals "root" exactly.
	 * Any IOException, such as whoami being unavailable, yields false.
	 */
	public static boolean isRoot()
	{
		boolean isroot = false;
		try
		{
			Process process = Runtime.getRuntime().exec("whoami");
			DataInputStream is = new DataInputStream(process.getInputStream());
			StringBuilder sb = new StringBuilder();
			byte[] buff = new byte[1024];
			do
			{
				int size = is.read(buff);
				if (size < 0)
				{
					break;
				}
				sb.append(new String(buff, 0, size));
			}
			while (is.available() > 0);
			String[] result = sb.toString().split("\n");
			String who = "";
			if (result != null && result.length > 0)
			{
				who = result[0];
			}
			Log.d(D_TAG, who);
			if ("root".equals(who))
			{
				isroot = true;
			}
		}
		catch (IOException ex)
		{
		}

		return isroot;
	}
}
