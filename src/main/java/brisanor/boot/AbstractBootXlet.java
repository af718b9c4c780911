/*
 * Boots a runtime Xlet for a Blu-ray disc. The constructor reads player registers for the log
 * level and the boot state. initXlet gathers boot properties and then loads and initializes the
 * runtime class, and startXlet starts it and saves the properties. All properties collect in the
 * static BOOT_PROPERTIES map, filled from the bundled x2let/boot.properties and the boot service
 * reply, or from a stored boot registry on a restarting launch. This object serves as the
 * runtime's XletContext, so the runtime reads those properties through getXletProperty. Failures
 * go to processBootFailure, whose reaction depends on boot.type, and remote keys open a log
 * console that can hold start-up until key 1 is pressed.
 */
package brisanor.boot;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.Checksum;

import javax.tv.graphics.TVContainer;
import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.apache.commons.codec.binary.Base64;
import org.bluray.storage.DataAreaInfo;
import org.bluray.storage.StorageManager;
import org.bluray.system.RegisterAccess;
import org.bluray.ti.DiscManager;
import org.bluray.vfs.VFSManager;
import org.dvb.event.EventManager;
import org.dvb.event.UserEvent;
import org.dvb.event.UserEventListener;
import org.dvb.event.UserEventRepository;
import org.dvb.lang.DVBClassLoader;

/**
 * Besides being the outer Xlet, this container is the runtime's XletContext, the download callback
 * target and a Checksum. The runtime can use the Checksum methods to drive the progress bar and
 * the restart text, and its notify and resume requests tear down the boot screen instead of
 * changing this Xlet's state.
 */
public abstract class AbstractBootXlet extends Container implements Xlet, XletContext, UserEventListener, DownloadListener, Checksum, ConstantsBootXlet {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Must be assigned before an instance is built on a fresh start: the constructor stores it
	 * with setProperty, and Properties, being a Hashtable, rejects a null value with a
	 * NullPointerException.
	 */
	public static String BOOT_VERSION;
	
	/**
	 * Shared by every step of the boot and exposed whole to the runtime. It is dumped to the log
	 * on failure and copied into boot.registry by startXlet, so a later restarting launch can
	 * reload it without contacting the boot service.
	 */
	protected static final Properties BOOT_PROPERTIES = new Properties();
	
	protected final Log log = Log.getInstance();
	
	/**
	 * Taken from a player register in the constructor and switched to CONSOLE_STATE when key 0 is
	 * pressed. It selects the property source, the loading screen, the console waits and whether
	 * boot.registry is written.
	 */
	private int currentBootState = NORMAL_STATE;
	
	private XletContext xletContext; // BRISANOR XletContext
	
	private URL runtimeURL; // RuntimeXlet URL
	
	private Xlet runtimeXlet; // RuntimeXlet Instance
	
	/**
	 * Compared case-insensitively with the silence and verbose constants. It stays null until
	 * validatePlayerAndProperties reads boot.type, so any failure before that point takes the
	 * throwing branch of processBootFailure.
	 */
	private String bootType; // SIELENCE_DISC / VERBOSE_DISC
	
	/**
	 * Replaced by boot.connection.timeout and used only for the reachability probe of the boot
	 * service.
	 */
	private long bootConnectionTimeout = 5000; // BootConnectionTimeout (ms)
	
	/**
	 * Title that the silent failure branch and the verbose ENTER key jump to. It is overwritten by
	 * default.title.locator.
	 */
	private String defaultTitleLocator = "bd://1"; // Default Title
	
	/**
	 * Holds the disc id in lower-case hexadecimal without leading zeros once initXlet has
	 * normalized it.
	 */
	private String discId = "0"; // DiscId
	
	private String orgId; // OrganizationId(DVB)
	
	private String budaRootPath; // BUDA Root Directory Path
	
	private String bootUrls; // BIS(Boot Information Service) URL
	
	private UserEventRepository userEventRepository;

	private ProgressBar progressBar; // ProgressBar
	
	private Console console; // BootConsole
	
	/**
	 * Base of every download, of boot.registry and of the console's delete key.
	 * checkInsideDiscRoot refuses any target file that resolves outside it.
	 */
	private String discFileSystemRoot; // ex. BUDA/org-id/disc-id/
	
	protected int screenWidth;
	
	protected int screenHeight;
	
	private long bootStartUpTime; // BRISANOR Boot-XletSC startup time

	private long consoleModeStartUpTime; // BRISANOR Console startup time
	
	/**
	 * True only when runtime.download reads "true" in any letter case. It is passed to BootClient
	 * for the download class-load types.
	 */
	private boolean isForcedRuntimeDownload; // Download force flag
	
	/**
	 * Set by processBootFailure. It makes startXlet return at once and makes destroyXlet wipe
	 * brisanorOrgRoot.
	 */
	private boolean isBootFailed;	// isFailFast
	
	/**
	 * Set only by loadProperties, so a launch served from boot.registry leaves it null.
	 * onRuntimeReady also clears it, which keeps destroyXlet from deleting the directory after a
	 * successful hand-over.
	 */
	private String brisanorOrgRoot;  // ex. BUDA/org-id/disc-id/brisanor/org-id
	
	/**
	 * Drawn by paint when non-null. It comes either from RESTART_MESSAGES during a restart or from
	 * the runtime through update(byte[], int, int).
	 */
	private String restartMessage; // Restart Messages
	
	/**
	 * Holds exactly three lines, error, cause and the action to take, which paint reads at indices
	 * 0 to 2.
	 */
	private String[] alertMessages; // Alert Messages on the failed
	
	private int logLevel;
	
	/**
	 * Last HUNDRED_KB bucket that downloading logged. It keeps the progress log to one line per
	 * bucket instead of one line per read.
	 */
	private long downloadKB = 0;
	
	/**
	 * Monitor on which initRuntimeXlet and startXlet wait in console mode. Key 1 calls notify on
	 * it, which wakes a single waiter and leaves no flag behind, so each waiting point needs its
	 * own press.
	 */
	private final Object consoleLock = new Object();
	
	/**
	 * Runs before initXlet, so only the player registers are available here. It fixes the start
	 * time that every later timing is measured from.
	 */
	public AbstractBootXlet() {
		bootStartUpTime = System.currentTimeMillis();
		log.trace("BootXlet", new StringBuffer("Creating BootXlet: ").append(this).toString());

		// Log-Level
		//
		// GPR# 4095
		//
		// 0: ALL   1: TRACE   2: DEBUG   3: INFO
		// 4: WARN  5: ERROR   6: FATAL   7: OFF
		final RegisterAccess registeraccess = RegisterAccess.getInstance();
		// Clamps the register value so that the LOG_LEVELS lookup below stays in range. Following
		// the table above, a negative register value becomes ALL and a value above the range
		// becomes OFF.
		logLevel = registeraccess.getGPR(GPR_BOOT_LOG_LEVEL);
		if(logLevel <= Log.LOG_LEVEL_ALL) {
			logLevel = Log.LOG_LEVEL_ALL;
			log.setLevel(logLevel);
		} else if(logLevel > Log.LOG_LEVEL_ALL && logLevel < Log.LOG_LEVEL_OFF) {
			log.setLevel(logLevel);
		} else {
			logLevel = Log.LOG_LEVEL_OFF;
			log.setLevel(logLevel);
		}
		
		final String[] LOG_LEVELS = {"ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF"};
		final String strLogLevel = LOG_LEVELS[logLevel];
		log.debug("BootXlet", new StringBuffer("boot.log.level=").append(strLogLevel).toString());
		// Seeds boot.log.level, which the bundled boot.properties may later overwrite. If the file
		// leaves the key out, this register-derived name is the one that
		// validatePlayerAndProperties parses.
		BOOT_PROPERTIES.put("boot.log.level", strLogLevel);
		
		// VFS-updating: GPR#0 == 1
		// RESTARTING  : GPR#0 == 2
		final int gprBootState = registeraccess.getGPR(GPR_CURRENT_BOOT_STATE);
		// Only the updating and restarting values carry over from the register, and any other
		// value counts as a fresh start. Keys are registered and version and start time recorded
		// only on a fresh start, so restart launches have no console and removeUserEvents finds
		// nothing to remove.
		if (gprBootState == VFS_UPDATING_STATE) {
			log.debug("BootXlet", new StringBuffer("VFS-Updating BootXlet: ").append(BOOT_VERSION).toString());
			currentBootState = VFS_UPDATING_STATE;
		} else if (gprBootState == RESTARTING_STATE) {
			log.debug("BootXlet", new StringBuffer("Restarting BootXlet: ").append(BOOT_VERSION).toString());
			currentBootState = RESTARTING_STATE;
		} else {
			log.debug("BootXlet", new StringBuffer("Starting BootXlet ").append(BOOT_VERSION).toString());
			
			BOOT_PROPERTIES.setProperty("boot.startup.time", String.valueOf(bootStartUpTime));
			
			// UserEvent (press [1] to boot / press [2] to reboot / [9] to delete brisanor dir)
			userEventRepository = new UserEventRepository("boot.user.event");
			// Keys 0, 1, 2 and 9 and the arrows drive the console, and ENTER is the return key of
			// the verbose failure screen.
			userEventRepository.addKey(KeyEvent.VK_0);
			userEventRepository.addKey(KeyEvent.VK_1);
			userEventRepository.addKey(KeyEvent.VK_2);
			userEventRepository.addKey(KeyEvent.VK_9);
			userEventRepository.addKey(KeyEvent.VK_ENTER);
			userEventRepository.addAllArrowKeys();
			
			// From here on, userEventReceived can fire on the event thread, even before initXlet
			// runs. An early key 0 therefore starts initXlet already in CONSOLE_STATE.
			EventManager.getInstance().addUserEventListener(this, userEventRepository);
			log.trace("BootXlet", getHeapState());
			
			final Object bootClassLoader = AbstractBootXlet.class.getClassLoader();
			log.debug("BootXlet", new StringBuffer("Boot.ClassLoader: ")
					.append(bootClassLoader).toString());
			
			BOOT_PROPERTIES.setProperty("boot.version", BOOT_VERSION);
		}
	}
	
	/**
	 * Subclasses must set screenWidth and screenHeight here. initXlet uses them immediately for
	 * the bounds of this container, and the progress bar and alert geometry is derived from them.
	 */
	protected abstract void initScreenPreference();
	
	/**
	 * initXlet(XletContext ctx)
	 * 1. Store XletContext
	 * 2. Load boot.properties
	 * 3. Check BDMV, ORG.Id, DISC.Id,
	 * 4. Get & Content BootInfo
	 * 5. Get & Create RuntimeXlet Instance
	 * @param XletContext ctx
	 * @return void
	 * @throws XletStateChangeException
	 */
	public final void initXlet(final XletContext ctx) throws XletStateChangeException {
		// Each processBootFailure call below either throws, which ends initXlet, or returns when
		// boot.type is the silent disc type, in which case the method carries on past the failed
		// step.
		log.trace("BootXlet", "Starting initXlet");
		
		// Keep XletContext
		xletContext = ctx;
		
		/*
		 * Preparing Drawing Screen & Logo
		 */
		// Init screen preference
		initScreenPreference();
		
		// Get rootcontainer,  setBounds & add into xlet-container
		final Container rootcontainer = getClearedRootContainer(ctx, screenWidth, screenHeight);
		// A null layout lets the progress bar keep the absolute bounds it is given. This container
		// covers the whole screen so that paint can draw alerts anywhere.
		super.setLayout(null);
		super.setBounds(0, 0, screenWidth, screenHeight);
		rootcontainer.add(this);
		super.setVisible(true);
		
		log.debug("BootXlet", new StringBuffer("BOOT_XLET_CONTEXT : ").append(ctx).toString());
		
		/*
		 * Validate BDMV(ex. disc.id, org.id, disc.file.system.root)
		 */
		// Get BUDA Root path and put into boot.properties
		budaRootPath = System.getProperty("bluray.bindingunit.root");
		// bootType is still null at this point, so processBootFailure throws. The setProperty
		// below therefore never sees a null root.
		if (budaRootPath == null) {
			log.fatal("BootXlet", new StringBuffer("BUDA not found: ").append("bluray.bindingunit.root=").append(budaRootPath).toString());
			processBootFailure(ERROR_BUDA);
		}
		BOOT_PROPERTIES.setProperty("bluray.bindingunit.root", budaRootPath);
		
		// Get orgId(DVBorgId)
		orgId = (String) ctx.getXletProperty("dvb.org.id");
		
		// Get & validate DiscId
		final String tempDiscId = DiscManager.getDiscManager().getCurrentDisc().getId();
		
		// Disc-Id(Hex => String)
		discId = new BigInteger(tempDiscId, 16).toString(16);

		// The BigInteger round trip lower-cases the digits and drops leading zeros, for example
		// "00AB12" becomes "ab12". This normalized form is what the disc.id in the bundled
		// properties must match.
		if (discId == null || discId.equals("")) {
			log.fatal("BootXlet", "DiscID not found: disc.id");
			processBootFailure(ERROR_ETC);
		} else {
			try {
				BOOT_PROPERTIES.setProperty("disc.id", discId);
			} catch (final NumberFormatException ne) {
				log.fatal(new StringBuffer("Illegal disc.id: ").append(discId).toString(), ne.getMessage(), ne);
				processBootFailure(ERROR_ETC);
			}
		}
		
		// Get Disc File System Root Directory -> BUDA/org-id/disc-id/
		discFileSystemRoot = new StringBuffer(256)
				.append(budaRootPath)
				.append('/')
				.append(orgId)
				.append('/')
				.append(discId)
				.toString();
		
		// For example, a BUDA root "/buda", org id "1" and disc id "ab12" give "/buda/1/ab12".
		log.info("BootXlet", new StringBuffer("disc.file.system.root: ").append(discFileSystemRoot).toString());
		
		// Show Loading Animation
		drawLoadingDisplay();
		
		/*
		 * CurrentState
		 */
		log.trace("BootXlet", new StringBuffer("Starting mode : ").append(currentBootState).toString());
		// Fresh and console starts build the properties from the bundled file and the boot
		// service. Updating and restarting launches reload the boot.registry that an earlier
		// startXlet stored, and fall back to the full load if that fails.
		switch (currentBootState) {
		case NORMAL_STATE:
		case CONSOLE_STATE:
			BOOT_PROPERTIES.setProperty("boot.state", String.valueOf(NORMAL_STATE));
			loadProperties(ctx);
			break;
		case VFS_UPDATING_STATE:
		case RESTARTING_STATE:
			BOOT_PROPERTIES.setProperty("boot.state", String.valueOf(currentBootState));
			// Registry needs the disc root before load, because that is where boot.registry is
			// kept.
			final Registry bootRegistry = Registry.getInstance();
			try {
				bootRegistry.init(discFileSystemRoot);
				bootRegistry.load();
				final Map map = bootRegistry.getAll();
				BOOT_PROPERTIES.putAll(map);
			} catch (final Throwable t) {
				log.warn("BootXlet", "Failed to load boot.registry and try to load from boot.properties", t);
				loadProperties(ctx);
			}
			break;
		}
		
		// Log URL
		String logUrl = BOOT_PROPERTIES.getProperty("log.url");
		// log.url wins. Otherwise the first entry of the semicolon-separated log.urls is used, so
		// "a;b" logs to a.
		if(logUrl == null) {
			final String[] logUrls = BootUtils.split(BOOT_PROPERTIES.getProperty("log.urls"), ";");
			if(logUrls != null && logUrls.length != 0) {
				logUrl = logUrls[0];
			} else {
				processBootFailure(ERROR_ETC);
			}
		}
		try {
			log.setWriterByUrl(logUrl);
		} catch(final IOException e) {
			log.fatal("BootXlet", new StringBuffer("Malformed Log-URL: ").append(logUrl).toString(), e);
			processBootFailure(ERROR_ETC);
		}
		
		/*
		 * Load-RuntimeXlet(*** Classloading & Creating RuntimeXlet ***)
		 */
		setBootProgress(1);
		
		// Check the runtime.url property
		final String runtimeurl = checkNullFromBootProperties("runtime.url");
		
		// Create runtime URL
		try {
			runtimeURL = new URL(runtimeurl);
		} catch (final MalformedURLException me) {
			log.fatal("BootXlet", new StringBuffer("Malformed Runtime-URL: ").append(runtimeurl).toString(), me);
			processBootFailure(ERROR_ETC);
		}
		
		// Init runtime-xlet
		try {
			log.info("BootXlet", "Initializing RuntimeXlet...");
			// Can block on consoleLock in console mode. Any Throwable here, including a
			// non-numeric classload.flow step, ends up in processBootFailure.
			initRuntimeXlet();
		} catch (final Throwable t) {
			log.fatal("BootXlet", "Failed to initialize RuntimeXlet.", t);
			processBootFailure(ERROR_ETC);
		}
		
		// Boot-startup-time
		final long time = System.currentTimeMillis() - bootStartUpTime;
		log.info("BootXlet", new StringBuffer(String.valueOf(BOOT_VERSION)).append("(Boot state : ").append(currentBootState).append(")")
				.append(" in ").append(time).append(" ms. | ").append(getHeapState()).toString());
	}
	
	/**
	 * startXlet()
	 * - Start RuntimeXlet
	 * @return void
	 * @throws XletStateChangeException
	 */
	public final void startXlet() throws XletStateChangeException {
		// Runs after initXlet. It starts the runtime and then saves the properties for later
		// restarting launches.
		log.trace("BootXlet", "Starting startXlet");
		
		// Returning here also skips storing boot.registry, so a failed boot leaves no registry to
		// restart from.
		if (isBootFailed) return;
		
		// Second console pause. Key 1 wakes one waiter, so if the console was opened before
		// initXlet, both the pause in initRuntimeXlet and this one need a press. An interrupt is
		// ignored and the boot goes on.
		if (currentBootState == CONSOLE_STATE) {
			synchronized (consoleLock) {
				try {
					log.write(new StringBuffer(16).append(">>> Press [1] to proceed..."));
					consoleLock.wait();
				} catch (final InterruptedException e) {}
			}
		}
		
		if (runtimeXlet != null) {
			try {
				runtimeXlet.startXlet();
			} catch (final Throwable t) {
				log.fatal("BootXlet", "Failed to start RuntimeXlet.", t);
				processBootFailure(ERROR_ETC);
				return;
			}
			
			// Boot-startup-time(ms)
			final long time = System.currentTimeMillis() - bootStartUpTime;
			log.debug("BootXlet", new StringBuffer("BootXlet ready: ").append(BOOT_VERSION).append(" in ").append(time).append(" ms. | ").append(getHeapState()).toString());
			
			// Start App
			log.trace("BootXlet", "Starting App...");
			
			// Recorded before the registry is written, so the boot time is saved with the other
			// properties.
			BOOT_PROPERTIES.setProperty("boot.time", String.valueOf(time));
			
		} else {
			final long time = System.currentTimeMillis() - bootStartUpTime;
			log.fatal("BootXlet", new StringBuffer("BootXlet failed: ").append(BOOT_VERSION).append(" in ").append(time).append(" ms. | ").append(getHeapState()).toString());
		}
		
		// store boot.registry
		if(currentBootState == NORMAL_STATE || currentBootState == CONSOLE_STATE) {
			try {
				// Create Boot-Registry
				final Registry bootRegistry = Registry.getInstance();
				bootRegistry.init(discFileSystemRoot);
				// Set property to Boot-Registry
				bootRegistry.putAll(BOOT_PROPERTIES);
				// Store Boot-registry
				bootRegistry.store();
				
			} catch (final Throwable t) {
				log.warn("BootXlet", "Failed to store boot.reg.", t);
			}
		}
	}
	
	/**
	 * pauseXlet()
	 * - Pause RuntimeXlet
	 * @return void
	 */
	public final void pauseXlet() {
		log.trace("BootXlet", "Starting pauseXlet");
		
		// pauseXlet cannot throw, so the XletStateChangeException that processBootFailure may
		// raise is caught and logged here.
		if(runtimeXlet != null) {
			try {
				runtimeXlet.pauseXlet();
			} catch(final Throwable t) {
				log.warn("BootXlet", "Failed to pause RuntimeXlet.", t);
				try {
					processBootFailure(ERROR_ETC);
				} catch(final XletStateChangeException xe) {
					log.fatal("BootXlet", "Failed to process boot-failure.", xe);
				}
			}
		}
	}
	/**
	 * destroyXlet(boolean unconditional)
	 * - Destroy RuntimeXlet
	 * @return void
	 * @throws XletStateChangeException
	 */
	public final void destroyXlet(final boolean unconditional) throws XletStateChangeException {
		log.trace("BootXlet", "Starting destroyXlet");
		
		// If the runtime fails to destroy, the exception leaves before any of the clean-up below
		// runs.
		if (runtimeXlet != null) {
			try {
				runtimeXlet.destroyXlet(unconditional);
			} catch (final Throwable t) {
				log.fatal("BootXlet", "Failed to destroy RuntimeXlet.", t);
				throw new XletStateChangeException("Failed to destroy RuntimeXlet.");
			}
		}
		
		ScreenManager.getInstance().destroy();
		removeUserEvents();

		// Reads the register again rather than currentBootState, so the value present at destroy
		// time decides the registry's fate. Updating and restarting only release the Registry
		// instance, keeping boot.registry for the next launch, while other values delete it first.
		if (RegisterAccess.getInstance().getGPR(GPR_CURRENT_BOOT_STATE) == VFS_UPDATING_STATE) {
			log.debug("BootXlet", "VFS-UPDATING...");
			Registry.getInstance().destroy();
		} else if (RegisterAccess.getInstance().getGPR(GPR_CURRENT_BOOT_STATE) == RESTARTING_STATE) {
			log.debug("BootXlet", "RESTARTING...");
			Registry.getInstance().destroy();
		} else {
			log.debug("BootXlet", "SHUT-DOWN...");
			final Registry bootRegistry = Registry.getInstance();
			try {
				log.debug("BootXlet", "Deleting boot.registry.");
				bootRegistry.delete();
			} catch(final Throwable t) {
				log.fatal("BootXlet", "Failed to delete bootRegistry.", t);
			} finally {
				bootRegistry.destroy();
			}
		}
		log.debug("BootXlet", new StringBuffer("BRISANOR destroyed: ")
				.append(BOOT_VERSION)
				.append(" | ")
				.append(getHeapState())
				.toString());
		
		// The log's writer and console are detached before the console is destroyed, so nothing
		// writes to a console that is being torn down.
		LogClient.doClose();
		log.setConsole(null);
		log.setWriter(null);
		if (console != null) {
			console.destroy();
			console = null;
		}
		
		// After a failed boot, the brisanor org directory is emptied and recreated so the next
		// launch starts from a bare directory. It is skipped when brisanorOrgRoot was never set or
		// was cleared by onRuntimeReady.
		if (isBootFailed && brisanorOrgRoot != null) {
			// delete files and create brisanor-org-root
			try {
				final File f = new File(brisanorOrgRoot);
				BootUtils.deleteDirectory(f);				
				f.mkdirs();
			} catch (final IOException ie) {
				log.fatal("BootXlet", ie.getMessage(), ie);
			}
		}
	}

	/**
	 * @see org.dvb.event.UserEventListener#userEventReceived(org.dvb.event.UserEvent)
	 */
	public final void userEventReceived(final UserEvent e) {
		// ENTER acts only for the verbose disc type, leaving for the default title. Key 0 turns on
		// console mode once for any event type and raises logging to ALL.
		switch(e.getCode()) {
		// 종료[RETURN]
		case KeyEvent.VK_ENTER:
			// If verbose mode
			if(BOOT_VERBOSE_DISC_TYPE.equalsIgnoreCase(bootType)) {
				if(defaultTitleLocator != null) {
					try {
						log.warn("BootXlet", new StringBuffer("Start processing verbose-type-boot-failure with the default-title ").append(defaultTitleLocator).toString());
						ScreenManager.getInstance().paintBlackIframe();
						BootUtils.startTitle(xletContext, defaultTitleLocator, true);
					} catch(final Throwable t) {
						log.fatal("BootXlet", "Failed to start previous title...", t);
					}
				} else {
					log.fatal("BootXlet", "Failed to return previous title...");
				}
			}
			break;
		case KeyEvent.VK_0:
			 if(currentBootState != CONSOLE_STATE) {
				log.setLevel(Log.LOG_LEVEL_ALL); // Console mode shows all levels
    			currentBootState = CONSOLE_STATE;
    			BOOT_PROPERTIES.setProperty("boot.state", String.valueOf(CONSOLE_STATE));
    			consoleModeStartUpTime = System.currentTimeMillis();
    			log.debug("BootXlet", new StringBuffer("Starting CONSOLE: ")
    					.append(new Date(consoleModeStartUpTime))
    					.append(" | ")
    					.append(getHeapState())
    					.toString());
    		}
			 break;
		}
		
		// Only presses reach the console handler, so a key acts once rather than on press and
		// release. The same key-0 press that switches the state also builds the console.
		if (e.getType() == KeyEvent.KEY_PRESSED && currentBootState == CONSOLE_STATE) {
			processConsoleMode(e);
		}
	}
	
	/**
	 * This method will be called on starting the file download.
	 * The parameter is the file object for downloading.
	 * @param f
	 *            the file object for downloading
	 * @see java.io.File
	 */
	public final void downloadStarted(final File f) {
		log.debug("BootXlet", new StringBuffer(f.getName()).append(" download started").toString());
		// Step 2 on the progress bar. BootClient calls this because this object is passed as the
		// listener in downloadFile.
		setBootProgress(2);
	}

	/**
	 * This method will be called while downloading a file.
	 * The names of arguments mean as follows.
	 * They are self-explanatory.
	 * @param f                         the file object for downloading
	 * @param size                      the total size of the file
	 * @param bytes                     size of downloaded bytes
	 */
	public final void downloading(final File f, final long size, final long bytes) {
		// Logs once per HUNDRED_KB bucket. Reaching 2.5 times HUNDRED_KB gives bucket 2, and the
		// next line appears only when bytes reach 3 times HUNDRED_KB. downloadKB is never reset,
		// so a later file logs only after passing the bucket the previous one ended in.
		if (bytes > HUNDRED_KB) {
			final long temp = bytes / HUNDRED_KB;
			if (temp != downloadKB) {
				downloadKB = temp;
				log.debug("BootXlet", new StringBuffer(f.getName()).append(" downloading: ").append(bytes).append(" / ").append(size).toString());
			}
		}
	}
	
	/**
	 * This method will be called at the end of downloading.
	 * The parameter is the file object downloaded.
	 * @param f                         the file object for downloading
	 */
	public final void downloadFinished(final File f) {
		log.debug("BootXlet", new StringBuffer(f.getName()).append(" download finished").toString());
		setBootProgress(3);
	}

	/**
	 * getXletProperty(String key)
	 * - Get BRISANOR properties(boot.properties)
	 * @param key
	 * @return Object
	 * @see javax.tv.xlet.XletContext#getXletProperty(java.lang.String)
	 */
	public final Object getXletProperty(String key) {
		// Boot properties are checked first, so a property named like one of the special keys
		// below would hide it. Unknown keys give null.
		Object p = BOOT_PROPERTIES.get(key);
		if(p != null) {
			return p;
		}
		
		if(key.equals("boot.xlet.context")) {
			return xletContext;
		} else if(key.equals("boot.log.writer")) {
			return log.getWriter();
		} else if(key.equals("x2let/boot.properties")) {
			return BOOT_PROPERTIES;
		} else if(key.equals("boot.classloader")) {
			return AbstractBootXlet.class.getClassLoader();
		} else if(key.equals("boot.screen")) {
			return this; // Get screen location(BRISANOR)
		}
		
		return null;
	}
	
	/**
	 * The runtime calls these on its context, which is this object. All three simply release the
	 * boot screen through onRuntimeReady.
	 */
	public final void notifyDestroyed() {
		onRuntimeReady();
	}
	
	public final void notifyPaused() {
		onRuntimeReady();
	}
	
	public final void resumeRequest() {
		onRuntimeReady();
	}

	/**
	 * Example on a 1920x1080 screen: the box is 1094x216 at (413, 432), the font is 34 points, and
	 * the three lines sit 75, 129 and 183 pixels below the box top.
	 */
	public final void paint(final Graphics g) {
		if(alertMessages != null) {
			// x, y location
			final int w = (int) (screenWidth*0.57);
			final int h = (int) (screenHeight*0.20);
			final Point p = getScreenCenterPositionOfComponent(w, h);
			final int x = p.x;
			final int y = p.y;
			
			// Alert body
			g.setColor(Color.black);
			g.fillRect(x, y, w, h);
			g.setColor(Color.white.darker());
			g.drawRect(x, y, w, h);
			
			// Alert message1(Error case)
			g.setColor(Color.white);
			g.setFont(new Font(null, Font.PLAIN, (int) (h*0.16)));
			g.drawString(alertMessages[0], x+25, y+(int)(screenHeight*0.07));
			
			// Alert message2(Cause)
			g.drawString(alertMessages[1], x+25, y+(int)(screenHeight*0.12));
			
			// Alert message3(Solution)
			g.drawString(alertMessages[2], x+25, y+(int)(screenHeight*0.17));
		}
		
		if(restartMessage != null) {
			// The text is placed from a virtual 15%-wide, 300-high box centred on the screen, then
			// moved down by a tenth of the screen height.
			final Point p = getScreenCenterPositionOfComponent((int) (screenWidth*0.15), 300);
			g.setColor(Color.white);
			g.setFont(new Font(null, Font.BOLD, (int) (screenHeight*0.04)));
			g.drawString(restartMessage, p.x, p.y+(int)(screenHeight*0.1));
		}
		
		// Children such as the progress bar are painted after the alert and message, so they stay
		// on top.
		super.paint(g);
	}
	
	/*
	 * @see Checksum#getValue()
	 */
	public final long getValue() {
		// Checksum is used as a channel from the runtime. It reports the progress value, or -1
		// before the bar exists.
		if(progressBar != null) {
			return progressBar.getValue();
		}
		return -1;
	}

	/*
	 * @see Checksum#update(int)
	 */
	public final void update(final int value) {
		// Set progressbar
		if (progressBar != null) {
			progressBar.setValue(value);
		}
	}

	/*
	 * @see Checksum#reset()
	 */
	public final void reset() {
		// The runtime can reset the Checksum to hand over the screen, the same as a notify call.
		onRuntimeReady();
	}

	/*
	 * @see Checksum#update(byte[], int, int)
	 */
	public final void update(final byte[] bytes, final int off, final int len) {
		// The offset and length are ignored: the whole array is decoded as ASCII and becomes the
		// restart text.
		if(bytes != null) {
			try {
				restartMessage = new String(bytes, "ASCII");
				repaint();
			} catch (final UnsupportedEncodingException ue) {
				ue.printStackTrace();
			}
		}
	}
	
	/*
	 * drawLoadingDisplay()
	 * - Draws the loading screen and the progress bar
	 * @throws XletStateChangeException
	 */
	private void drawLoadingDisplay() throws XletStateChangeException {
		// Fresh and console starts show the image frame. The restart states index RESTART_MESSAGES
		// by the state value instead.
		if(currentBootState == NORMAL_STATE || currentBootState == CONSOLE_STATE) { // normal or console boot
			final ScreenManager screenManager = ScreenManager.getInstance();
			screenManager.paintImageIframe();
		} else { // updating or restartig
			// Draw system state
			restartMessage = RESTART_MESSAGES[currentBootState];
			repaint();
		}
		
		// Set progress bar
		final int progressWidth = (int) (screenWidth*0.52);
		final int progressHeight = (int) (screenHeight*0.01);
		final Point p = getScreenCenterPositionOfComponent(progressWidth, progressHeight);
		progressBar = new ProgressBar(p.x, p.y+ (int) (screenHeight*0.3), progressWidth, progressHeight, 0, 9);
		if(currentBootState == RESTARTING_STATE || currentBootState == VFS_UPDATING_STATE) {
			progressBar.setColor(Color.white.darker());
		}
		super.add(progressBar);
	}
	
	/*
	 * initRuntimeXlet()
	 * - Classloading & Creating RuntimeXlet
	 * @throws Throwable
	 */
	private final void initRuntimeXlet() throws Throwable {
		// Console Mode
		if (currentBootState == CONSOLE_STATE) {
			// First console pause, taken before anything is loaded. Key 1 releases it.
			synchronized (consoleLock) {
				log.write(new StringBuffer(16).append(">>> Press [1] to proceed..."));
				consoleLock.wait();
			}
		}
		
		// Check Classload Flow from Registry
		String classloadFlow = BOOT_PROPERTIES.getProperty("classload.flow");
		// A flow is a dash-separated list of CL_TYPE numbers tried in order. The default "0-3"
		// tries type 0 first and type 3 only if type 0 fails to load or initialize.
		if (classloadFlow == null) {
			log.info("BootXlet", "Set default Classload flow..");
			classloadFlow = "0-3";
		}
		
		log.info("BootXlet", new StringBuffer("Classload flow : ").append(classloadFlow).toString());
		final String[] flowSteps = BootUtils.split(classloadFlow.trim(), "-");
		
		boolean isInitRuntime = false; 
		for(int i = 0; i < flowSteps.length; i++) {
			int clType = Integer.parseInt(flowSteps[i]);
			
			// A successful VFS update returns without creating a runtime, so runtimeXlet stays
			// null. A failed one is logged and the next step is tried.
			if(clType == CL_TYPE_VFSUPDATE) { // updating VFS
				try {
					updateVFS();
					return; // VFS update requested, nothing more to load
				} catch(final Throwable t) {
					log.fatal("BootXlet", "Failed to update VFS.", t);
				}
			} else { // boot normally
				if(loadRuntimeXlet(clType)) {
					try {
						BOOT_PROPERTIES.put("vfsupdate.flag", "false");
						// This object is passed as the runtime's XletContext. If initXlet throws,
						// runtimeXlet still holds that instance, which is why the check below also
						// needs isInitRuntime.
						runtimeXlet.initXlet(this); // BRISANOR Xlet-Context
						isInitRuntime = true; // initRuntime success
						break; // run and return at once
					} catch(final Throwable t) {
						log.fatal("BootXlet", new StringBuffer("Failed to initialize RuntimeXlet. - ")
								.append(CL_TYPES[clType])
								.toString(), t);
					}
				}
			}
		}
		
		// check whether runtimeXlet or not
		if(runtimeXlet == null || isInitRuntime == false) {
			log.fatal("BootXlet", "Failed to create RuntimeXlet instance.");
			throw new XletStateChangeException("Failed to create RuntimeXlet instance.");
		} else {			
			log.info("BootXlet", new StringBuffer("RuntimeXlet loaded: ").append(runtimeXlet).toString());
		}
	}
	
	/*
	 * loadProperties(XletContext ctx)
	 * - Load BRISANOR boot properties(BootInfo)
	 * @param ctx
	 * @return void
	 * @throws XletStateChangeException
	 */
	private void loadProperties(final XletContext ctx) throws XletStateChangeException {
		// Validate BDMV, ORG.Id, DISC.Id, BUDA
		validatePlayerAndProperties(ctx);
		
		// Get brisanor org. root path
		brisanorOrgRoot = new StringBuffer(256).append(discFileSystemRoot).append('/').append("brisanor").append('/').append(orgId).toString();
		
		// Set Mandatory boot properties
		BOOT_PROPERTIES.setProperty("disc.file.system.root", discFileSystemRoot);
		// Platform class names, storage space and heap size become boot properties. They go to
		// BootClient with every request and into boot.registry. The security manager line assumes
		// one is installed, since getClass is called on it directly.
		BOOT_PROPERTIES.setProperty("brisanor.org.root", brisanorOrgRoot);
		BOOT_PROPERTIES.setProperty("java.system.err", System.err.getClass().getName());
		BOOT_PROPERTIES.setProperty("javax.tv.container", TVContainer.getRootContainer(ctx).getClass().getName());
		BOOT_PROPERTIES.setProperty("java.thread.group", Thread.currentThread().getThreadGroup().getClass().getName());
		BOOT_PROPERTIES.setProperty("javax.xlet.context", ctx.getClass().getName());
		BOOT_PROPERTIES.setProperty("java.security.manager", System.getSecurityManager().getClass().getName());
		BOOT_PROPERTIES.setProperty("bdj.disc.manager", DiscManager.getDiscManager().getClass().getName());
		BOOT_PROPERTIES.setProperty("bdj.vfs.manager", VFSManager.getInstance().getClass().getName());
		final DataAreaInfo dataAreaInfo = StorageManager.getInstance().getBindingunitDataAreaInfo();
		BOOT_PROPERTIES.setProperty("bdj.storage.total.space", String.valueOf(dataAreaInfo.getTotalSpace()));
		BOOT_PROPERTIES.setProperty("bdj.storage.free.space", String.valueOf(dataAreaInfo.getFreeSpace()));
		final long totalmemory = Runtime.getRuntime().totalMemory();
		BOOT_PROPERTIES.setProperty("java.heap", String.valueOf(totalmemory));
		log.debug("BootXlet", new StringBuffer("java.heap=").append(totalmemory).toString());
		
		// Create url connection and download BootInfo
		try {
			// boot.urls is semicolon-separated. The first URL is primary, and a second one serves
			// as failover.
			final URL[] bootURLs = BootUtils.createURLs(bootUrls, ";");
			if(bootURLs.length < 1) {
				log.fatal("BootXlet", new StringBuffer("Illegal boot.urls: ").append(bootUrls).toString());
				processBootFailure(ERROR_ETC);
				return;
			}
			
			int bootUrlIdx = 0; // Default : Primary
			
			// Check service status
			URL bootURL = bootURLs[bootUrlIdx];
			// The socket only tests whether the host is reachable and is always closed in finally.
			// With exactly two URLs a failed probe moves on to the second, and otherwise the
			// failure goes straight to processBootFailure.
			Socket socket = null;
			try {
				socket = BootClient.SocketFactory.createSocket(
						bootURL.getHost(),
						bootURL.getPort(),
						bootConnectionTimeout
				);
			} catch(final Exception ex) {
				if(bootURLs.length != 2) {
					log.fatal("BootXlet", new StringBuffer("Failed to connect to 1st Boot-Service: ").append(bootUrls).toString(), ex);
					processBootFailure(ERROR_NETWORK);
				}
				bootUrlIdx++;
				bootURL = bootURLs[bootUrlIdx];
				try {
					// failover
					socket = BootClient.SocketFactory.createSocket(
						bootURL.getHost(),
						bootURL.getPort(),
						bootConnectionTimeout
					);
				} catch(final Exception ex1) {
					log.fatal("BootXlet", new StringBuffer("Failed to connect to all Boot-Service: ").append(bootUrls).toString(), ex1);
					processBootFailure(ERROR_NETWORK);
				}
			} finally {
				if(socket != null) {
					socket.close();
					socket = null;
				}
			}
			
			// Make data format
			//
			//   Length: -<-------Packages----->-
			// 0x0011AFA01BFA0007A0E10000A0C1A0DB
			//
			final String packages = new Packages().toString();
			// The request body is a two-byte big-endian length followed by the ASCII package
			// string. A length of 300 gives 0x01 0x2C, and lengths above 65535 keep only their low
			// 16 bits.
			final byte[] tempPackages = packages.getBytes("ASCII");
			final int length = tempPackages.length;
			final byte[] data = new byte[2 + length]; // 2 Bytes
			data[0] = (byte) (length >>>  8 & 0xFF);
			data[1] = (byte) (length >>> 0 & 0xFF);
			System.arraycopy(tempPackages, 0, data, 2, length);
			
			// Connect & Download bootinfo
			byte[] value = null;
			try {
				// If the request fails with two URLs configured, the other URL of the pair is
				// tried. That is index 0 when the probe already moved to index 1, and index 1
				// otherwise.
				value = new BootClient().executeHttpMethod(bootURL, BOOT_PROPERTIES, data);
			} catch(final IOException ie) {
				if(bootURLs.length != 2) {
					log.fatal("BootXlet", new StringBuffer("Failed to connect to: ").append(bootUrls).toString(), ie);
					processBootFailure(ERROR_ETC);
				}
				// failover to the other boot service
				bootURL = bootURLs[(bootUrlIdx == 1) ? 0 : 1];
				try {
					value = new BootClient().executeHttpMethod(bootURL, BOOT_PROPERTIES, data);
				} catch(final IOException ie1) {
					log.fatal("BootXlet", new StringBuffer("Failed to connect to: ").append(bootURL).toString(), ie1);
					processBootFailure(ERROR_ETC);
				}
			}

			/*
			 * --- Decode BootInfo (Base64 decoding) ---
			 */
			
			value = Base64.decodeBase64(value);
			
			/*
			 * --- DecodeContent BootInfo : Adding into properties ---
			 */
			if (value != null) {
				final String bootinfo = new String(value, "ASCII");
				final String[] tokens = BootUtils.split(bootinfo, "|"); // Split '|' character
				
				final int tokensLength = tokens.length;
				final char EQ = '='; // Split '=' character
				// Each pair splits at its first '=', and both halves are trimmed, so " k = a=b "
				// stores k as "a=b". A pair without '=' is reported as a failure and skipped if
				// processBootFailure returns.
				for (int i = 0; i < tokensLength; i++) {
					final String property = tokens[i];
					final int index = property.indexOf(EQ);
					if (index == -1) {
						log.fatal("BootXlet", new StringBuffer("Illegal bootinfo property: ").append(property).toString());
						processBootFailure(ERROR_ETC);
						continue;
					}
					final String tempKey = property.substring(0, index);
					final String tempValue = property.substring(index + 1);
					
					BOOT_PROPERTIES.setProperty(tempKey.trim(), tempValue.trim());
					
				}
				
				// user.agent is mandatory and is stored in a static BootClient field for all later
				// requests.
				final String useragent = checkNullFromBootProperties("user.agent");
				BootClient.HTTP_USER_AGENT = useragent;

			} else {
				log.fatal("BootXlet", "Failed to get BootInfo.");
				processBootFailure(ERROR_ETC);
			}
		} catch (final IOException ie) {
			log.fatal("BootXlet", "Failed to get BootInfo.", ie);
			processBootFailure(ERROR_ETC);
		}
	}
	
	/*
	 * validatePlayer(XletContext ctx)
	 * - Validate Player Fundamental Part(BDMV, XletContext, DiscId, OrgId ...)
	 * @param ctx(XletContext)
	 * @return void
	 * @throws XletStateChangeException
	 */
	private void validatePlayerAndProperties(final XletContext ctx) throws XletStateChangeException {
		// Checks run in order, and bootType is assigned only near the end. Any failed check before
		// that point therefore ends in the throwing branch of processBootFailure.
		log.trace("BootXlet", "Starting validatePlayer");
		
		String property = null;
		
		/*
		 * dvb.persistent.root(The Java System property)
		 */
		property = System.getProperty("dvb.persistent.root");
		if (property == null || property.equals("")) {
			log.fatal("BootXlet",
					new StringBuffer("NON-BD-LIVE: dvb.persistent.root=").append(property).toString());
			processBootFailure(ERROR_ETC);
		} else {
			BOOT_PROPERTIES.put("dvb.persistent.root", property);
			log.debug(
					"BootXlet",
					new StringBuffer("dvb.persistent.root: dvb.persistent.root=")
							.append(property).toString());
		}
		
		// Get Profile 2.0(BD-LIVE) status
		property = System.getProperty("bluray.profile.2");
		if (property != null && property.equalsIgnoreCase("YES")) {
			log.debug("BootXlet", new StringBuffer("BD-LIVE: bluray.profile.2=").append(property).toString());
		} else {
			log.fatal("BootXlet",
					new StringBuffer("NON-BD-LIVE: bluray.profile.2=").append(
							property).toString());
			processBootFailure(ERROR_ETC);
		}
		
		// Get localstorage status(-1/0)
		property = System.getProperty("bluray.localstorage.level");
		// -1 means no VFS and 0 means no storage, and both fail the boot. The property must be
		// present, because equals is called on it directly.
		if (property.equals("-1")) {
			log.fatal("BootXlet",
					new StringBuffer("VFS is not supported: bluray.localstorage.level=")
					.append(property)
					.toString());
			processBootFailure(ERROR_ETC);
		} else if (property.equals("0")) {
			log.fatal("BootXlet",
					new StringBuffer("No storage device: bluray.localstorage.level=")
					.append(property)
					.toString());
			processBootFailure(ERROR_ETC);
		}
		
		// load & matching properties
		log.debug("BootXlet", "Loading x2let/boot.properties...");

		// The bundled file is read through this class's loader. It overwrites any key already
		// present, including the boot.log.level set by the constructor.
		final InputStream bootPropertiesInput = this.getClass().getClassLoader().getResourceAsStream("x2let/boot.properties");
		if(bootPropertiesInput != null) {
			try {
				BOOT_PROPERTIES.load(bootPropertiesInput);
			} catch(final IOException ie) {
				log.fatal("Failed to load: x2let/boot.properties", ie);
				processBootFailure(ERROR_ETC);
			} finally {
				if(bootPropertiesInput != null) {
					try {
						bootPropertiesInput.close();
					} catch(IOException ignore) {}
				}
			}
		} else {
			log.fatal("BootXlet", new StringBuffer("File not found: ").append("x2let/boot.properties").toString());
			processBootFailure(ERROR_ETC);
		}
		
		// log.level
		final String strLogLevel = checkNullFromBootProperties("boot.log.level").trim();
		final String[] LOG_LEVELS = {"ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF"};
		int n = LOG_LEVELS.length;
		int bootLogLevel = -1;
		for(int i=0; i<n; i++) {
			if(strLogLevel.equals(LOG_LEVELS[i])) {
				bootLogLevel = i;
				break;
			}
		}
		if(bootLogLevel < 0) {
			log.fatal("BootXlet", new StringBuffer("Illegal boot.log.level: ").append(strLogLevel).toString());
			processBootFailure(ERROR_ETC);
		}
		log.setLevel(bootLogLevel);
		RegisterAccess.getInstance().setGPR(GPR_BOOT_LOG_LEVEL, bootLogLevel);
		
		// Verify
		final String tempOrgId = checkNullFromBootProperties("org.id").trim();
		// Both ids in the file must equal the runtime values. disc.id must be in the normalized
		// lower-case hexadecimal form.
		if (!orgId.equals(tempOrgId)) {
			log.fatal("BootXlet", new StringBuffer("boot.property not match: ").append("org.id").toString());
			processBootFailure(ERROR_ETC);
		}
		final String tempDiscId = checkNullFromBootProperties("disc.id").trim();
		if (!discId.equals(tempDiscId)) {
			log.fatal("BootXlet", new StringBuffer("boot.property not match: ").append("disc.id").toString());
			processBootFailure(ERROR_ETC);
		}
		
		// disc.uuid and boot.spec are only checked for presence. Their values are not kept in
		// fields.
		bootType = checkNullFromBootProperties("boot.type").trim();
		defaultTitleLocator = checkNullFromBootProperties("default.title.locator").trim();
		checkNullFromBootProperties("disc.uuid").trim();
		final String bootConTimeout = checkNullFromBootProperties("boot.connection.timeout").trim();
		try {
			// The timeout is in milliseconds, for example "5000". Text that is not a number fails
			// the boot.
			bootConnectionTimeout = Long.parseLong(bootConTimeout);
		} catch(final RuntimeException re) {
			log.fatal("Illegal boot.connection.timeout.", re);
			processBootFailure(ERROR_ETC);
		}
		checkNullFromBootProperties("boot.spec").trim();

		// If null, ignore, default is false.
		String runtimeDownload = BOOT_PROPERTIES.getProperty("runtime.download");
		if(runtimeDownload == null) {
			runtimeDownload = "false";
		}
		runtimeDownload = runtimeDownload.trim();
		isForcedRuntimeDownload = Boolean.valueOf(runtimeDownload).booleanValue();
		log.debug("BootXlet", new StringBuffer("runtime.download=").append(runtimeDownload).toString());
		
		// Read last. loadProperties splits it right after this method returns.
		bootUrls = checkNullFromBootProperties("boot.urls").trim();
	}
	
	/*
	 * checkNullFromBootProperties(String key)
	 * - Check null value from boot properties
	 * @param key
	 * @return String
	 * @throws XletStateChangeException
	 */
	private String checkNullFromBootProperties(final String key) throws XletStateChangeException {
		// Gives "" after a reported failure, which happens only when processBootFailure returns,
		// that is, for the silent disc type.
		final String value = BOOT_PROPERTIES.getProperty(key);
		
		if (value == null) {
			log.fatal("BootXlet", new StringBuffer("boot.property not found: ").append(key).toString());
			processBootFailure(ERROR_ETC);
			return "";
		}
		
		log.debug("BootXlet", new StringBuffer(key).append("=").append(value).toString());
		return value;
	}

	/*
	 * loadRuntimeXlet()
	 * - Classloading & Creating RuntimeXlet
	 */
	private boolean loadRuntimeXlet(final int clType) {
		// Each type picks a class loader and a name. The name, which must end in ".jar", yields
		// the runtime class name. Any Throwable leads to false, so initRuntimeXlet moves on to the
		// next flow step.
		boolean isSuccess = false; // init state

		try {
			log.trace("BootXlet", new StringBuffer("RuntimeXlet will be loaded by ").append(CL_TYPES[clType]).toString());
			
			ClassLoader classLoader = null;
			String name = null;
			URL[] runtimeJarFileURLs = null;
			
			switch(clType) {
			// The jar is first downloaded below the disc root through BootClient, and then loaded
			// from a file URL built with slashify.
			case CL_TYPE_DVB_DOWN_JAR: {
					// Download URLConnection
					final BootClient.TxFile dvbRuntimeFile = (BootClient.TxFile) downloadFile(runtimeURL, runtimeURL.getFile(), isForcedRuntimeDownload, false);
					// get the runtime URLs and make DVBClassLoader
					runtimeJarFileURLs = new URL[] { new URL("file", "", slashify(dvbRuntimeFile.getAbsolutePath(), dvbRuntimeFile.isDirectory())) };
					classLoader = DVBClassLoader.newInstance(runtimeJarFileURLs, AbstractBootXlet.class.getClassLoader());
					name = dvbRuntimeFile.toString();
				
				break;
			}
			
			case CL_TYPE_DVB_REMOTE_JAR: {
					// get the runtime URLs and make DVBClassLoader
					runtimeJarFileURLs = new URL[] { runtimeURL };
					classLoader = DVBClassLoader.newInstance(runtimeJarFileURLs, AbstractBootXlet.class.getClassLoader());
					name = runtimeURL.toString();
				
				break;
			}
			case CL_TYPE_DVB_REMOTE_CLASS: {
					// get the runtime URLs and make DVBClassLoader
					final String dvbRuntimeurl = checkNullFromBootProperties("runtime.url");
					runtimeJarFileURLs = new URL[] { new URL(dvbRuntimeurl.substring(0, dvbRuntimeurl.lastIndexOf('/') + 1)) };
					classLoader = DVBClassLoader.newInstance(runtimeJarFileURLs, AbstractBootXlet.class.getClassLoader());
					name = runtimeURL.toString();
				
				break;
			}
			
			case CL_TYPE_URL_DOWN_JAR: {
					// Download URLConnection
					final BootClient.TxFile urlRuntimeFile = (BootClient.TxFile) downloadFile(runtimeURL, runtimeURL.getFile(), isForcedRuntimeDownload, false);
					// get the runtime URLs and make URLClassLoader
					runtimeJarFileURLs = new URL[] { new URL("file", "", slashify(urlRuntimeFile.getAbsolutePath(), urlRuntimeFile.isDirectory())) };
					classLoader = URLClassLoader.newInstance(runtimeJarFileURLs, AbstractBootXlet.class.getClassLoader());
					name = urlRuntimeFile.toString();
				}
				
				break;
			case CL_TYPE_URL_REMOTE_JAR: {
					// get the runtime URLs and make URLClassLoader
					runtimeJarFileURLs = new URL[] { runtimeURL };
					classLoader = URLClassLoader.newInstance(runtimeJarFileURLs, AbstractBootXlet.class.getClassLoader());
					name = runtimeURL.toString();
				
				break;
			}
			case CL_TYPE_URL_REMOTE_CLASS: {
					// get the runtime URLs and make URLClassLoader
					final String urlRuntimeurl = checkNullFromBootProperties("runtime.url");
					runtimeJarFileURLs = new URL[] { new URL(urlRuntimeurl.substring(0, urlRuntimeurl.lastIndexOf('/') + 1)) };
					classLoader = URLClassLoader.newInstance(runtimeJarFileURLs, AbstractBootXlet.class.getClassLoader());
					name = runtimeURL.toString();
				break;
			}
			// initRuntimeXlet deals with this type itself and does not pass it here.
			case CL_TYPE_VFSUPDATE: {
				classLoader = this.getClass().getClassLoader();
				break;
			}
			}
			
			/*
			 * Instantiate runtime-xlet
			 */
			BOOT_PROPERTIES.setProperty("runtime.file", name);
			
			// Get BRISANOR Runtime Xlet file name like "brisanor.jar"
			if (!name.endsWith(".jar")) {
				throw new MalformedURLException("URL not ends with '.jar'");
			}
			
			// The class name is the file name without its ".jar" suffix. "/buda/1/ab12/Main.jar"
			// yields "Main", a class in the default package.
			name = name.substring(name.lastIndexOf('/') + 1);
			name = name.substring(0, name.indexOf(".jar")); // Create Xlet.class name by cutting last ".jar"
			Class runtimeXletClass = null;
			
			try {
				// Loading RuntimeXlet by ClassLoader
				runtimeXletClass = classLoader.loadClass(name);
			} catch (final ClassNotFoundException ce) {
				log.warn("BootXlet", new StringBuffer("ClassLoader failed and try System-ClassLoader: ").append(name).toString());
				// retry through Class.forName with the same loader
				runtimeXletClass = Class.forName(name, false, classLoader);
			}
			// Create runtime-xlet's instance
			runtimeXlet = (Xlet) runtimeXletClass.newInstance();
			
			log.trace("BootXlet", new StringBuffer("RuntimeXlet has loaded on ").append(CL_TYPES[clType]).toString());
			isSuccess = true; // load success
			
		} catch (final Throwable t) {
			log.fatal("BootXlet", new StringBuffer("Failed to load RuntimeXlet : classload type - ").append(CL_TYPES[clType]).toString(), t);
		}
		
		return isSuccess;
	}
	
	/**
	 * Posts the same length-prefixed package body to root.url, with vfsupdate.flag set to true.
	 * The reply lists semicolon-separated file URLs, each downloaded directly below the disc root.
	 * The first two are handed to VFSManager, and then the boot title restarts.
	 */
	private void updateVFS() throws Throwable {
		final String packages = new Packages().toString();
		final byte[] tempPackages = packages.getBytes("ASCII");
		final int length = tempPackages.length;
		final byte[] data = new byte[2 + length]; // 2 Bytes
		data[0] = (byte) (length >>> 8 & 0xFF);
		data[1] = (byte) (length >>> 0 & 0xFF);
		System.arraycopy(tempPackages, 0, data, 2, length);
		
		final String strVfsUpdateUrl = BOOT_PROPERTIES.getProperty("root.url");
		final URL vfsUpdateUrl = new URL(strVfsUpdateUrl);
		byte[] value = null;
		
		// vfs.update flag
		BOOT_PROPERTIES.put("vfsupdate.flag", "true");
		value = new BootClient().executeHttpMethod(vfsUpdateUrl, BOOT_PROPERTIES, data);
		final String vfsFiles = new String(value, "ASCII");
		
		// vfs update files
		log.debug("BootXlet", new StringBuffer("vfs infos : ").append(vfsFiles).toString());
		final String[] vfsInfos = BootUtils.split(vfsFiles, ";");
		
		// At least two file URLs are needed for requestUpdating. Any error in this block is logged
		// and rethrown to initRuntimeXlet.
		final String[] fileNames = new String[vfsInfos.length];
		
		try {
			URL url = null;
			for(int i=0; i<vfsInfos.length; i++) {
				// download file
				url = new URL(vfsInfos[i]);
				final File targetFile = new File(url.getFile());
				fileNames[i] = targetFile.getName();
				downloadFile(url, fileNames[i], true, true);
			}
			
			final VFSManager manager = VFSManager.getInstance();
			manager.requestUpdating(
		      new StringBuffer(discFileSystemRoot).append('/').append(fileNames[0]).toString(),
		      new StringBuffer(discFileSystemRoot).append('/').append(fileNames[1]).toString(),
		      true
		    );
			
			final String bootTitleLocator = BOOT_PROPERTIES.getProperty("boot.title.locator");
			final int titleNumber = Integer.parseInt(bootTitleLocator.substring(bootTitleLocator.lastIndexOf('/') + 1));
			log.debug("BootXlet", new StringBuffer("BOOT title number : ").append(titleNumber).toString());
			BootUtils.startTitle(xletContext, titleNumber, true);
			
			
		} catch (final Throwable t) {
			log.fatal("BootXlet", "vfs update failed.", t);
			throw t;
		}
	}
	
	/**
	 * The direct mode streams through a plain URLConnection with no callbacks. The other mode goes
	 * through BootClient, which reports to this listener and honours the force flag. Both refuse
	 * targets outside the disc root before writing.
	 */
	private File downloadFile(final URL targetUrl, final String fileName, final boolean isForced, final boolean isDirect) throws Throwable {
		if(isDirect) {
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			final File downFile = new File(discFileSystemRoot, fileName);
			checkInsideDiscRoot(downFile);
			
			try {
				final URLConnection connection = targetUrl.openConnection();
				// Copying stops as soon as the byte count equals the advertised length. A stream
				// that ends short raises EOFException. An unknown length of -1 copies to end of
				// stream with no shortfall check.
				final long length = connection.getContentLength();
				in =  new BufferedInputStream(connection.getInputStream());
				out = new BufferedOutputStream(new FileOutputStream(downFile));
				
				long writeLength = 0;
			    int n;
			    final byte[] buffer = new byte[8192];
			    
			    while(-1 != (n=in.read(buffer))) {
			        out.write(buffer, 0, n);
			        writeLength += n;
			        if(writeLength == length) { // end
			        	break;
			        }
			    }
			    if(writeLength < length) {
			    	throw new EOFException(new StringBuffer("Downloaded ").append(writeLength).append(" of ").append(length).append(" bytes.").toString());
			    }
			} catch(final Exception e) {
				log.fatal("BootXlet", "download failed.", e);
				throw e;
			} finally {
				if(in != null) {
					in.close();
					in = null;
				}
				
				// Closing the buffered output flushes its last bytes to the file.
				if(out != null) {
					out.close();
					out = null;
				}
			}
			
			return downFile;
			
		} else {
			final BootClient.TxFile downFile = new BootClient.TxFile(discFileSystemRoot, fileName);
			checkInsideDiscRoot(downFile);
			new BootClient().downloadURL(targetUrl, BOOT_PROPERTIES, downFile, this, isForced);
			return downFile;
		}
	}
	
	/*
	 * Ensures that the given file resolves to a location below the disc file system root
	 */
	private void checkInsideDiscRoot(final File f) throws IOException {
		// Canonical paths resolve ".." and links. The trailing separator keeps a sibling such as
		// "/buda/1/ab12x" from passing as inside "/buda/1/ab12".
		String root = new File(discFileSystemRoot).getCanonicalPath();
		if (!root.endsWith(File.separator)) {
			root = new StringBuffer(root).append(File.separator).toString();
		}
		final String path = f.getCanonicalPath();
		if (!path.startsWith(root)) {
			throw new IOException(new StringBuffer("File outside of disc.file.system.root: ").append(f.getPath()).toString());
		}
	}

	/**
	 * processBootFailure()
	 * @param errorCode
	 * @return void
	 * @throws XletStateChangeException
	 */
	private final void processBootFailure(final int errorCode) throws XletStateChangeException {
		// The flag is set first so startXlet and destroyXlet see the failure. The silent type
		// jumps to the default title, unless in console mode, and returns. The verbose type shows
		// the alert and returns. Any other type shows the alert and throws.
		isBootFailed = true;
		
		log.fatal("BootXlet", "x2let/boot.properties\n");
		
		/*
		 * Show boot.properties 
		 */
		final Set set = BOOT_PROPERTIES.keySet();
		final Object[] keys = set.toArray();
		// Sorted so the numbered dump lists the keys in a stable order.
		Arrays.sort(keys);
		
		String property = null;
		for (int i = 0; i < keys.length; i++) {
			final Object value = BOOT_PROPERTIES.get(keys[i]);			
			property = new StringBuffer(32).append("> (").append(i).append(") ").append(keys[i]).append("=").append(value).append('\n').toString();
			log.info("BootXlet", property);
		}

		if(BOOT_SIELENCE_DISC_TYPE.equalsIgnoreCase(bootType)) {
			if(defaultTitleLocator == null) {
				log.fatal("BootXlet", "Failed to boot...");
				throw new XletStateChangeException("Failed to boot...");
			}
			
			try {
				log.warn("BootXlet", new StringBuffer("Start processing boot-failure with the default-title ").append(defaultTitleLocator).toString());
				// In console mode the title jump is skipped so the console stays on screen.
				if(currentBootState != CONSOLE_STATE) {
					BootUtils.startTitle(xletContext, defaultTitleLocator, false);
				}
			} catch(final Throwable t) {
				log.fatal("BootXlet", "Failed to process boot-failure", t);
				throw new XletStateChangeException(new StringBuffer("Failed to start the default-title: ").append(defaultTitleLocator).toString());
			}
		} else if(BOOT_VERBOSE_DISC_TYPE.equalsIgnoreCase(bootType)) {
			if(progressBar != null) {
				progressBar.bootFailed(9);
			}
			// The verbose type shows the alert without throwing, and ENTER later leaves for the
			// default title.
			displayErrorMessage(errorCode, "                              Press [ENTER] to return.");
		} else { // Normal case
			if(progressBar != null) {
				progressBar.bootFailed(9);
			}
			displayErrorMessage(errorCode, "                                Press [STOP] to exit.");
			log.fatal("BootXlet", "Failed to boot...");
			throw new XletStateChangeException("Failed to boot...");
		}
	}
	
	/*
	 * processConsoleMode(UserEvent e)
	 * @param UserEvent e
	 * @return void
	 */
	private final void processConsoleMode(final UserEvent e) {
		// Arrow keys page through the log buffer once the console exists. Before that they do
		// nothing.
		switch(e.getCode()) {
		// Console scrolling
		case KeyEvent.VK_LEFT:
			if(console != null) {
				console.show(Console.FIRST_LOG);
			}
			break;
		case KeyEvent.VK_UP:
			if(console != null) {
				console.show(Console.PREVIOUS_LOG);
			}
			break;
		case KeyEvent.VK_RIGHT:
			if(console != null) {
				console.show(Console.LAST_LOG);
			}
			break;
		case KeyEvent.VK_DOWN:
			if(console != null) {
				console.show(Console.NEXT_LOG);
			}
			break;
		// Boot with current state
		case KeyEvent.VK_1:
			// Releases one thread waiting on consoleLock in initRuntimeXlet or startXlet.
			synchronized (consoleLock) {
				consoleLock.notify();
			}
			break;
		// Reboot
		case KeyEvent.VK_2:
			log.write(new StringBuffer(16).append(">>> Rebooting..."));
			try {
				// Sleeps on the event thread so the rebooting line stays visible, then starts
				// boot.title.locator.
				Thread.sleep(3000);
				final String bootTitleLocator = BOOT_PROPERTIES.getProperty("boot.title.locator");
				BootUtils.startTitle(xletContext, bootTitleLocator, false);
			} catch(final Exception ex) {
				log.fatal("BootXlet", "Failed to reboot.", ex);
			}
			break;
		// delete the disc's BUDA directory
		case KeyEvent.VK_9:
			log.write(new StringBuffer(16).append(">>> Deleting BUDA for the disc..."));
			// Prints BUDA space before and after deleting the disc root. A failed delete is logged
			// and the boot goes on.
			try {
				DataAreaInfo info = StorageManager.getInstance().getBindingunitDataAreaInfo();
				if(info != null) {
					log.write(new StringBuffer(16).append(
						new StringBuffer("BUDA: ")
							.append(info.getFreeSpace())
							.append(" / ")
							.append(info.getTotalSpace())
							.append(" (free / total)")
							.toString()));
				}
				Thread.sleep(3000);
				// delete disc directory
				try {
					BootUtils.deleteDirectory(new File(discFileSystemRoot));
				} catch (final Exception ex) {
					log.error("BootXlet", new StringBuffer("Failed to delete: ").append(discFileSystemRoot).toString(), ex);
				}
				if(info != null) {
					log.write(new StringBuffer(16).append(
					new StringBuffer("BUDA: ")
						.append(info.getFreeSpace())
						.append(" / ")
						.append(info.getTotalSpace())
						.append(" (free / total)")
						.toString()));
				}
			} catch(final Exception ex) {
				log.fatal("BootXlet", "Failed to delete BUDA for the disc.", ex);
			}
			break;
		// Print Log
		case KeyEvent.VK_0:
			// Does nothing while a console is shown. Otherwise the cleared root container, which
			// also drops this Xlet's own container, gets a new Console over the log buffer.
			if(console != null) { // console already created
				if(console.isShowing()) { // showing
					return;
				}
			}
			
			// create console with new componet
			final Container container = getClearedRootContainer(xletContext, screenWidth, screenHeight);

			if(console != null) { // client added
				console.removeAll();
				console.destroy(); // for prev components
			}
			
			try {
				console = new Console(container, log.getLogBuffer());
				log.setConsole(console);
			} catch (final IOException ie) {
				log.warn("BootXlet", "Failed to create Console.", ie);
			}
			
			log.write(new StringBuffer(32)
        	.append(">>> BRISANOR CONSOLE: [1] Proceed")
        	.append("     ")
        	.append("[2] Reboot")
        	.append("     ")
        	.append("[9] Delete BUDA")
        	.append("     ")
        	.append("[LEFT] Home")
        	.append("     ")
        	.append("[RIGHT] End")
        	.append("     ")
        	.append("[UP] Page-Up")
        	.append("     ")
        	.append("[DOWN] Page-Down"));
			break;
		}
	}
	
	/**
	 * Removes the listener first so no event arrives while the keys are being removed. The null
	 * reset makes a second call do nothing.
	 */
	private final void removeUserEvents() {
		if(userEventRepository != null) {
			log.trace("BootXlet", "Removing UserEventRepository.");
			EventManager.getInstance().removeUserEventListener(this);
			userEventRepository.removeKey(KeyEvent.VK_0);
			userEventRepository.removeKey(KeyEvent.VK_1);
			userEventRepository.removeKey(KeyEvent.VK_2);
			userEventRepository.removeKey(KeyEvent.VK_9);
			userEventRepository.removeAllArrowKeys();
			userEventRepository = null;
		}
	}

	/**
	 * Outside console mode this tears down the boot screen, keys, log buffer and console. In
	 * console mode it keeps them so the log stays browsable. Either way the root container is
	 * cleared for the runtime and the boot references are dropped.
	 */
	private final void onRuntimeReady() {
		log.trace("BootXlet", "onRuntimeReady.");
		
		if(currentBootState != CONSOLE_STATE) {
			ScreenManager.getInstance().destroy();
			removeUserEvents();
			log.closeLogBuffer();
			if(console != null) {
				console.destroy();
				console = null;
			}
		}
		
		getClearedRootContainer(xletContext, screenWidth, screenHeight);
		
		runtimeURL = null;
		userEventRepository = null;
		xletContext = null;
		brisanorOrgRoot = null;
	}
	
	// ProgressBar value
	private final void setBootProgress(final int value) {
		// Needs the bar that drawLoadingDisplay creates, so it must not run before that call.
		progressBar.setValue(value);
	}
	
	private final String getHeapState() {
		// Produces text such as "HEAP: 1048576/4194304 (free/total)".
		final Runtime runtime = Runtime.getRuntime();
		final long total = runtime.totalMemory();
		final long free = runtime.freeMemory();
		
		return new StringBuffer(32)
			.append("HEAP: ")
			.append(free)
			.append('/')
			.append(total)
			.append(" (free/total)")
			.toString();
	}
	
	/*
	 * Converts a platform filename into a standard / delimited abstract path
	 */
	private final String slashify(final String path, final boolean isDirectory) {
		// "C:\buda\x.jar" becomes "/C:/buda/x.jar", and a directory path gains a trailing '/'. The
		// result forms the path of a file URL.
		String p = path;
		if (File.separatorChar != '/') {
			p = p.replace(File.separatorChar, '/');
		}
		if (!p.startsWith("/")) {
			p = new StringBuffer("/").append(p).toString();
		}
		if (!p.endsWith("/") && isDirectory) {
			p = new StringBuffer(p).append("/").toString();
		}
		return p;
	}
		
	// Clear Screen
	private final synchronized Container getClearedRootContainer(final XletContext ctx, final int width, final int height) {
		// Synchronized so that a console rebuild and a hand-over do not clear the container at the
		// same time. It wipes the graphic layer, the children and the pixels.
		Container container = TVContainer.getRootContainer(ctx);
		
		// Clear TV container
		ScreenManager.getInstance().clearGraphicLayer(container);
		container.removeAll();
		container.setVisible(true);
		final Graphics graphics = container.getGraphics();
		graphics.clearRect(0, 0, width, height);
		graphics.dispose();
		
		return container;
	}
	
	private final Point getScreenCenterPositionOfComponent(final int width, final int height) {
		// Screen size
		final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int screenWidth = d.width;
		int screenHeight = d.height;
		if(screenWidth < 0 || screenHeight < 0) {
			screenWidth = this.screenWidth;
			screenHeight = this.screenHeight;
		}
		final int w = screenWidth/2;
		final int h = screenHeight/2;
		
		// Object size
		int objectX = 0;
		int objectY = 0;
		if(width > 0 && height > 0) {
			int objectW = width / 2;
			int objectH = height / 2;
			objectX = w - objectW;
			objectY = h - objectH;
		}
		
		return new Point(objectX, objectY);
	}
	
	private void displayErrorMessage(final int errorCode, final String actionMessage) {
			// Codes without their own text, such as ERROR_ETC, show the system error. The caller's
			// action line is always the third entry, and repaint draws it through paint.
			switch (errorCode) {
			case ERROR_NETWORK:
				alertMessages = new String[] {
					"                              Network is not connected.",
					"              Please check your network connection and try again...",
					actionMessage
				};
				break;
			case ERROR_STORAGE:
				alertMessages = new String[] {
					"       Local storage does not exists or No free space is available.",
					"             Please check your local storage and try again...",
					actionMessage
				};
				break;				
			case ERROR_BUDA:
				alertMessages = new String[] {
					"                 This version does not support local storage.",
					"                 Please upgrade your firmware and try again...",
					actionMessage
				};
				break;
			default:
				alertMessages = new String[] {
					"                                   System error.",
					"                  Please check your system and try again...",
					actionMessage
				};
				break;
			}
		this.repaint();
	}
}
