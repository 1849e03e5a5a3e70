package com.telmerex.deployer;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.deployer.queue.ContentLocationHandler;
import com.telmerex.deployer.queue.QueueLocationHandler;
import com.telmerex.deployer.queue.TransactionLocationHandler;
import com.telmerex.jni.ServiceHandler;
import com.telmerex.monitor.heartbeat.generator.HeartbeatGenerator;
import com.telmerex.monitor.heartbeat.generator.MonitoredThreadGroup;
import com.telmerex.services.BaseService;
import com.telmerex.util.TelmerexRMISocketFactory;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Main class for the CDDeployer.
 * This class reads a configuration file and launches an <code>QueueLocationHandler</code> instance for each project
 * in the configuration.
 */
public class Deployer extends BaseService {

    private static Logger log = LoggerFactory.getLogger(Deployer.class);

    /** RMI listener port command line parameter.  */
    private static final String RMI_LISTENER_PORT = "-rmiListenerPort=";

    /** The deployer configuration for the processors. */
    private static final String CONFIG_PROCESSORS = "Processors";

    /** Name of the deployer configuration file. */
    private static final String CONFIG_FILE_NAME = "cd_deployer_conf.xml";

    /** Name of the deployer configuration schema file. */
    private static final String CONFIG_SCHEMA_NAME = "schemas/cd_deployer_conf.xsd";

    /** Name of the Configuration XSLT file. */
    private static final String CONFIG_XSLT = "xslt/cd_deployer_conf.xsl";

    /** Location of the Manifest File. */
    private static final String MANIFEST_LOCATION = "META-INF/build.properties";

    /** The Telmerex Product name. */
    private static final String PRODUCT_NAME = "Telmerex CD Deployer";

    /** The Telmerex RMI channel configuration element. */
    private static final String CONFIG_RMI_CHANNEL = "RMIChannel";

    /** The Telmerex RMI listener port configuration element. */
    private static final String CONFIG_RMI_LISTENER_PORT = "ListenerPort";

    /** The one and only <code>Deployer</code> instance. */
    private static Deployer instance = null;

    /** A list of <code>QueueLocationHandler</code> instances. */
    private List<QueueLocationHandler> locationHandlers;

    private MonitoredThreadGroup monitoredThreadGroup;

    /**
     * Constructor for the <code>Deployer</code> class.
     */
    private Deployer() throws ConfigurationException {
        super(true);
    }

    /**
     * Get this instance's identity.
     * @return the identity, which is the hostname of the VM.
     */
    public static String getIdentity() {
        // Falls back to "DEFAULT" when the local host name cannot be resolved, so this never
        // returns null.
        String identity = "DEFAULT";
        try {
            identity = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            //do nothing - the identity stays DEFAULT.
        }
        return identity;
    }

    /**
     * Get the <code>Deployer</code> instance.
     * @return The <code>Deployer</code> instance
     */
    public synchronized static Deployer getInstance() {
        // Created lazily under the class lock. If construction throws ConfigurationException, the
        // error is logged and null is returned, and the next call tries again.
        if (instance == null) {
            try {
                instance = new Deployer();
            } catch (ConfigurationException e) {
                log.error("Could not get Deployer instance", e);
            }
        }
        return instance;
    }

    /**
     * Get the configuration of the Deployer instance.
     * @return		the deployer configuration
     */
    public static Configuration getConfiguration() {
        return getInstance().getServiceConfiguration();
    }

    /**
     * Close the <code>Deployer</code> instance.
     */
    protected synchronized void flushInstance() {
        log.warn("FlushInstance called, instance will need to be restarted!");
        // The singleton is cleared before stop(), so the next getInstance() builds a fresh
        // Deployer.
        instance = null;
        stop();
    }

    /**
     * Give the product name for the license verification.
     * @return String containing the product name
     */
    public String getProductName() {
        return PRODUCT_NAME;
    }

    /**
     * Gets the name of the product.
     * @return the product name
     */
    public String getLicenseProductName() {
        return PRODUCT_NAME;
    }

    /**
     * Configures the Deployer by creating {@link QueueLocationHandler} instances.
     * @param config The Deployer configuration
     * @throws ConfigurationException when a configuration error occurs.
     */
    public void configure(Configuration config) throws ConfigurationException {
        // Configure the rmi Listener port from the conf file
        Configuration rmiChannelConfig = configuration.getChild(CONFIG_RMI_CHANNEL);
        // RMI channel and Queue settings come from the configuration field set by
        // loadConfiguration(). Processors and Monitoring come from the config argument. -1 means
        // ListenerPort is absent, and the listener is left as it was, for example as set by
        // main().
        int rmiPort = rmiChannelConfig.getAttributeAsInt(CONFIG_RMI_LISTENER_PORT, -1);
        if (rmiPort != -1) {
            TelmerexRMISocketFactory.setRMIChannelListener(rmiPort);
        }

        // ProcessorFactory is a shared singleton that appends per action, so calling configure
        // again adds processor configurations rather than replacing them.
        ProcessorFactory.getInstance().configure(config.getChild(CONFIG_PROCESSORS));

        // The thread group must exist before the handlers below, because each handler is
        // constructed with it.
        monitoredThreadGroup = HeartbeatGenerator.createMonitoredThreadGroup(config.getChild("Monitoring"), "Deployer", ServiceHandler.getInstanceIdentifier(new Configuration("dummy")));

        locationHandlers = new ArrayList<QueueLocationHandler>();
        Configuration queueConfig = configuration.getChild("Queue");

        // Each Queue child yields two handlers, content then transaction, both configured from the
        // same element. Three locations give six handlers.
        for (Configuration queueLocationConfig : queueConfig.getChildren()) {
            QueueLocationHandler contentLocationHandler = new ContentLocationHandler(monitoredThreadGroup);
            contentLocationHandler.configure(queueLocationConfig);

            QueueLocationHandler transactionLocationHandler = new TransactionLocationHandler(monitoredThreadGroup);
            transactionLocationHandler.configure(queueLocationConfig);

            locationHandlers.add(contentLocationHandler);
            locationHandlers.add(transactionLocationHandler);
        }
    }

    /**
     * Loads the deployer config file.
     * The configuration is first transformed with the deployer XSLT and then read and validated
     * against the configuration schema.
     * @throws ConfigurationException when a configuration error occurs.
     * @return		the loaded configuration
     */
    protected Configuration loadConfiguration() throws ConfigurationException {
        log.debug("Running deployer XSLT to guarantee configuration format");
        // The XSLT runs first, so schema validation checks the transformed document rather than
        // the raw file.
        String transformedDeployerConfiguration = transformConfiguration(CONFIG_XSLT);

        XMLConfigurationReader configurationReader = new XMLConfigurationReader();
        configuration = configurationReader.readConfiguration(
                new InputSource(new StringReader(transformedDeployerConfiguration)), getConfigSchemaName());
        return configuration;
    }

    /**
     * Stops the Deployer.
     */
    public void stop() {
        log.info("Stopping Deployer");

        // Requires configure() to have run, since locationHandlers and monitoredThreadGroup are
        // only assigned there.
        for (QueueLocationHandler locationHandler : locationHandlers) {
            locationHandler.stop();
        }
        if (licenseFileTracker != null) {
            licenseFileTracker.stop();
        }
        if (licenseTimeTracker != null) {
            licenseTimeTracker.stop();
        }

        log.info("Interrupting and stopping heartbeat generator");
        monitoredThreadGroup.interrupt();

        // Clearing the singleton lets a later getInstance() create a new Deployer.
        instance = null;
    }

    /**
     * Returns true if one of the <code>QueueLocationHandler</code> instances is still running, false otherwise.
     * @return True - at least one <code>QueueLocationHandler</code> is still running. False - no
     * 		<code>QueueLocationHandler</code> is running.
     */
    public boolean isRunning() {
        // With no queue locations configured, the list is empty and this returns false.
        for (QueueLocationHandler locationHandler : locationHandlers) {
            if (locationHandler.isRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the deployer by starting a <code>QueueLocationHandler</code> for each project.
     */
    public void start() {
        log.info("Starting Deployer");

        for (QueueLocationHandler locationHandler : locationHandlers) {
            locationHandler.start();
        }

        // The heartbeat starts only after every handler has been started.
        monitoredThreadGroup.startAutomaticServiceHeartbeat();
    }

    /**
     * @return Returns the Manifest file URL.
     */
    public URL getManifestURL() {
        // Resolved through the class loader, so this is null when the resource is not on the
        // classpath.
        return Deployer.class.getClassLoader().getResource(MANIFEST_LOCATION);
    }

    /**
     * Returns the Logger instance.
     * @return the <code>Logger</code> instance.
     */
    protected Logger getLogger() {
        return log;
    }

    /**
     * @return the config file name.
     */
    protected String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }

    /**
     * Supplies the XML Schema file name.
     * Returns name of the deployer configuration schema file.
     * @return		the schema file name
     */
    protected String getConfigSchemaName() {
        return CONFIG_SCHEMA_NAME;
    }

    /**
     * The main method creates a {@link Deployer} instance.
     * @param args		argument list containing the rmi listener port param
     */
    public static void main(String[] args) {
        if (args != null) {
            for (String argument : args) {
                // The rest of the argument is passed on unparsed, so "-rmiListenerPort=1099" gives
                // "1099". configure() calls the same setter for a configured ListenerPort, so
                // whichever runs last wins.
                if (argument.startsWith(RMI_LISTENER_PORT)) {
                    String rmiPortStr = argument.substring(RMI_LISTENER_PORT.length());
                    TelmerexRMISocketFactory.setRMIChannelListener(rmiPortStr);
                }
            }
        }

        Deployer deployer = getInstance();
        // getInstance has logged why the configuration failed.
        if (deployer == null) {
            System.exit(1);
        }
        deployer.start();
    }
}
