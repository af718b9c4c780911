/*
 * Shared constants for the boot code: property and attribute key strings, boot type and state
 * codes, key codes, error codes, and a table of class loader labels with the indexes used to pick
 * from it. Being an interface, every field is implicitly public, static and final. It is
 * package-private, so only code in brisanor.boot can reach these names.
 */
package brisanor.boot;

/**
 * Constants for Boot Xlet.
 */
interface ConstantsBootXlet
{
	/**
	 * Only the string value matters wherever a key is matched, not the constant's name. Renaming a
	 * constant is therefore harmless, but editing its text changes the key itself.
	 */
	String BDJ_BINDING_UNIT_ROOT               = "bluray.bindingunit.root";
	String BDJ_BLURAY_PROFILE_2                = "bluray.profile.2";
	String BDJ_BLURAY_LOCAL_STORAGE_LEVEL      = "bluray.localstorage.level";
	String KEY_DVB_PERSISTENT_ROOT             = "dvb.persistent.root";
	String BDJ_DVB_ORG_ID                      = "dvb.org.id";
	String KEY_BOOT_VERSION                    = "boot.version";
	String KEY_BOOT_XLET_CONTEXT               = "boot.xlet.context";
	String KEY_DISC_FILE_SYSTEM_ROOT           = "disc.file.system.root";
	String KEY_BLURAY_VFS_ROOT                 = "bluray.vfs.root";
	/**
	 * Differs from KEY_USER_AGENT in both case and punctuation: "User-Agent" is the HTTP header
	 * name, while "user.agent" is a dotted key.
	 */
	String KEY_HTTP_USER_AGENT                 = "User-Agent";
	String KEY_USER_AGENT                      = "user.agent";
	String KEY_LOCAL_HOST                      = "local.host";
	String KEY_DEFAULT_TITLE_LOCATOR           = "default.title.locator";
	String KEY_ORG_ID                          = "org.id";
	String KEY_DISC_ID                         = "disc.id";
	String KEY_DISC_UUID                       = "disc.uuid";
	String KEY_LOG_URL                         = "log.url";
	String KEY_LOG_URLS                        = "log.urls";
	String KEY_BRISANOR_SESSION_ID               = "brisanor.session.id";
	String KEY_RUNTIME_URL                     = "runtime.url";
	String KEY_RUNTIME_FILE                    = "runtime.file";
	String KEY_RUNTIME_DOWNLOAD                = "runtime.download";
	String KEY_BOOT_LOG_LEVEL                  = "boot.log.level";
	String KEY_BOOT_URLS                       = "boot.urls";
	String KEY_BOOT_CONNECTION_TIMEOUT         = "boot.connection.timeout";
	String KEY_BOOT_TYPE                       = "boot.type";
	String KEY_BOOT_SPEC                       = "boot.spec";
	String KEY_BOOT_TITLE_LOCATOR              = "boot.title.locator";
	String KEY_CLASSLOAD_FLOW                  = "classload.flow";
	String KEY_ROOT_URL                        = "root.url";
	String KEY_VFSUPDATE_FLAG                  = "vfsupdate.flag";
	String KEY_BRISANOR_ORG_ROOT                 = "brisanor.org.root";
	String KEY_BOOT_STARTUP_TIME               = "boot.startup.time";
	String KEY_BOOT_TIME                       = "boot.time";
	String KEY_BOOT_CLASSLOADER                = "boot.classloader";
	String KEY_BOOT_LOG_WRITER                 = "boot.log.writer";
	String KEY_BOOT_SCREEN                     = "boot.screen";
	String KEY_BOOT_STATE                      = "boot.state";
	
	String KEY_DVB_CLASSLOADER                 = "dvb.classloader";
	
	String KEY_JAVAX_XLET_CONTEXT              = "javax.xlet.context";
	String KEY_JAVAX_TV_CONTAINER              = "javax.tv.container";
	String KEY_JAVAX_TV_TIMER                  = "javax.tv.timer";
	
	String KEY_JAVA_HEAP                       = "java.heap";
	String KEY_JAVA_SECURITY_MANAGER           = "java.security.manager";
	String KEY_JAVA_THREAD_GROUP               = "java.thread.group";
	String KEY_JAVA_SYSTEM_ERR                 = "java.system.err";
	String KEY_JAVA_URL_CLASSLOADER            = "java.url.classloader";
	
	String KEY_BDJ_DISC_MANAGER                = "bdj.disc.manager";
	String KEY_BDJ_VFS_MANAGER                 = "bdj.vfs.manager";
	String KEY_BDJ_STORAGE_TOTAL_SPACE         = "bdj.storage.total.space";
	String KEY_BDJ_STORAGE_FREE_SPACE          = "bdj.storage.free.space";
	
	// For "BootXlet"
	String LOG_NAME                            = "BootXlet";
	
	// For "x2let/boot.properties" file name
	String BOOT_PROPERTIES_FILE                = "x2let/boot.properties";
	
	/**
	 * 100 * 1024L is 102400. The L suffix makes the multiplication happen in long arithmetic.
	 */
	long HUNDRED_KB                            = 100 * 1024L;
	
	// For "/"
	char PATH_SEPARATOR                        = '/';
	
	/**
	 * Kept as a one-character String rather than a char, so it can go where a String delimiter is
	 * expected. A semicolon has no special meaning in a regular expression.
	 */
	String URLS_DELIMITER                      = ";";
	
	/**
	 * Includes the leading dot, so it can be appended or matched directly: "boot" + JAR_EXT gives
	 * "boot.jar".
	 */
	String JAR_EXT                             = ".jar";
	
	// key codes
	int CONSOLE_MODE_KEY_EVENT                 = 48;
	/**
	 * The key codes here, together with CONSOLE_MODE_KEY_EVENT and ENTER_KEY_EVENT, are 48, 49,
	 * 50, 57 and 10, all distinct. A new code must not reuse one of them.
	 */
	int RESUME_KEY_EVENT                       = 49;
	int REBOOT_KEY_EVENT                       = 50;
	int DELETE_DISC_BUDA_KEY_EVENT             = 57;
	
	// for JavaDoc @see java.awt.event.KeyEvent.VK_ENTER = 10;
	int ENTER_KEY_EVENT                        = 10;

	// for Boot Screen Messages
	String[] RESTART_MESSAGES                  = { "", 
			                                       "   STARTING...", 
			                                       "   LOADING...", 
			                                       "" };
	
	// for boot state
	int NORMAL_STATE                           = 0;
	/**
	 * NORMAL_STATE through CONSOLE_STATE run from 0 to 3 with no gaps.
	 */
	int VFS_UPDATING_STATE                     = 1;
	int RESTARTING_STATE                       = 2;
	int CONSOLE_STATE                          = 3;
	
	// for GPR (General Purpose Register)
	int GPR_CURRENT_BOOT_STATE                 = 0;
	int GPR_BOOT_LOG_LEVEL                     = 4095;
	
	// for boot xlet type
	String BOOT_SIELENCE_DISC_TYPE             = "SIELENCE_DISC";
	/**
	 * Boot types are plain strings, so any match on them is by exact text, case included.
	 */
	String BOOT_VERBOSE_DISC_TYPE              = "VERBOSE_DISC";
	
	// for player boot
	String BOOT_PLAYER_TYPE                    = "PLAYER";
	
	// for information boot
	String BOOT_INFO_TYPE                      = "INFO";
			
	// for error
	int ERROR_NETWORK                          = 1;
	/**
	 * The error codes run from 1 to 4, and none of them uses 0.
	 */
	int ERROR_BUDA                             = 2;
	int ERROR_STORAGE                          = 3;
	int ERROR_ETC                              = 4;
	
	// for class load flow
	String DEFAULT_CLASSLOAD_FLOW              = "0-3";
		
	// for classloader type list array
	String[] CL_TYPES = new String[]
	{                          
		"DVBClassLoader download jar", 
		"DVBClassLoader remote jar", 
		"DVBClassLoader remote class", 
		"URLClassLoader download jar", 
		"URLClassLoader remote jar", 
		"URLClassLoader remote class", 
		"VFSUPDATE"
	};
	
	// for type of classloader (indexes into CL_TYPES)
	int CL_TYPE_DVB_DOWN_JAR     = 0;
	/**
	 * Each CL_TYPE_ value is the index of its label in CL_TYPES. For example,
	 * CL_TYPES[CL_TYPE_URL_REMOTE_JAR] is CL_TYPES[4], "URLClassLoader remote jar". A new type
	 * needs a label and an index at the same position.
	 */
	int CL_TYPE_DVB_REMOTE_JAR   = 1;
	int CL_TYPE_DVB_REMOTE_CLASS = 2;
	int CL_TYPE_URL_DOWN_JAR     = 3;
	int CL_TYPE_URL_REMOTE_JAR   = 4;
	int CL_TYPE_URL_REMOTE_CLASS = 5;
	/**
	 * CL_TYPES has seven entries, so 6 is the highest valid index.
	 */
	int CL_TYPE_VFSUPDATE        = 6;
}
