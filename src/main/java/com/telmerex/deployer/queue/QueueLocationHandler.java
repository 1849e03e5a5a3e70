/*
 * Polls a directory for deploy packages on its own thread and hands each one to a worker pool
 * chosen by the subclass, guarding it with a progress lock file beside the package. Subclasses
 * supply the package list and the executor. The poll thread, subclasses and worker tasks share an
 * in-memory active set that keeps a package path from being queued twice. configure must run
 * before start, since it sets the location, poll interval and transaction manager and writes the
 * window-size meta file.
 */
package com.telmerex.deployer.queue;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.Deployer;
import com.telmerex.deployer.TransactionManager;
import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.monitor.heartbeat.generator.HeartbeatGenerator;
import com.telmerex.monitor.heartbeat.generator.MonitoredThreadGroup;
import com.telmerex.util.TimeUtils;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueueLocationHandler implements Runnable, Configurable {

    /**
     * Default number of milliseconds between checks.
     */
    private static final int DEFAULT_POLLING_INTERVAL = 2000;

    private final Logger log = LoggerFactory.getLogger(QueueLocationHandler.class);
    /**
     * Holds the paths of packages that are queued or running, keyed by the package file's path
     * string. It is a concurrent map because the poll thread adds entries and worker threads
     * remove them; the Boolean value is never read.
     */
    private Map<String, Boolean> activePackages;

    protected String location;
    private int windowSize;
    private int workers;
    private TransactionManager transactionManager;
    protected long pollInterval;

    private volatile boolean running = false;
    private Thread queueThread;
    protected final MonitoredThreadGroup monitoredThreadGroup;

    protected abstract List<DeployPackage> getNewPackages();

    /**
     * Marks the package at the given queue location as no longer active.
     *
     * @param queuePackageLocation
     */
    protected void packageFinished(String queuePackageLocation) {
        // Removing the path makes the zip visible to getLocationZipFiles again on the next poll.
        activePackages.remove(queuePackageLocation);
    }

    protected boolean packageActive(String packageLocation) {
        return activePackages.containsKey(packageLocation);
    }

    protected void packageStart(String packageLocation) {
        activePackages.put(packageLocation, true);
    }

    /**
     * Creates a queue location handler running its threads in the given thread group.
     */
    public QueueLocationHandler(MonitoredThreadGroup monitoredThreadGroup) {
        this.monitoredThreadGroup = monitoredThreadGroup;
        this.activePackages = new ConcurrentHashMap<String, Boolean>();
    }

    public void configure(Configuration configuration) throws ConfigurationException {
        location = configuration.getAttribute("Path");
        windowSize = configuration.getAttributeAsInt("WindowSize");
        boolean cleanup = configuration.getBooleanValue("Cleanup", false);

        workers = configuration.getAttributeAsInt("Workers");

        try {
            // A missing Interval uses "2s"; a result of zero or less, or text the converter
            // rejects with IllegalArgumentException, falls back to the 2000 ms default.
            pollInterval = TimeUtils.convertTimeToMs(configuration.getAttribute("Interval", "2s"));
            if (pollInterval <= 0) {
                pollInterval = DEFAULT_POLLING_INTERVAL;
            }
        }
        catch (IllegalArgumentException e) {
            log.info("Queue interval not specified in correct format, assuming 2 seconds");
            pollInterval = DEFAULT_POLLING_INTERVAL;
        }

        // The meta file is deleted and rewritten on every configure call.
        transactionManager = new TransactionManager(new File(location), cleanup);
        writeWindowSize();
    }

    protected int getWorkers() {
        return workers;
    }

    public void start() {
        running = true;
        queueThread = new Thread(monitoredThreadGroup, this, this.toString());
        queueThread.start();
    }

    public void stop() {
        running = false;
        if (queueThread != null) {
            try {
                // The wait is bounded at three poll intervals, which is enough for a sleeping poll
                // thread to wake and see running as false; stop returns after that even if the
                // thread has not ended, and it never interrupts it.
                queueThread.join(pollInterval * 3);
            }
            catch (InterruptedException e) {
                log.debug("Received thread termination signal");
            }
        }
        log.info("Deployment queue monitor for location: {} has stopped", location);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * @see Runnable#run
     */
    public void run() {
        while (running) {

            // A heartbeat is registered on every loop pass, whether packages were found or the
            // thread is about to sleep.
            HeartbeatGenerator.registerThreadHeartbeat(5);
            final List<DeployPackage> deployPackages = getNewPackages();
            // A non-empty batch is dispatched without sleeping, so the next poll starts at once;
            // only an empty or null result waits a poll interval.
            if (deployPackages != null && !deployPackages.isEmpty()) {
                for (DeployPackage deployPackage : deployPackages) {
                    handleDeployPackage(deployPackage);
                }
            }
            else {
                queueSleep();
            }
        }
        HeartbeatGenerator.registerThreadTerminating();
    }

    private void queueSleep() {
        try {
            Thread.sleep(pollInterval);
        }
        catch (InterruptedException e) {
            this.log.error("Thread got interrupted.", e);
        }
    }

    private void handleDeployPackage(final DeployPackage deployPackage) {
        log.info("Retrieved Deployment package from queue with transactionId: {} and type: {}", deployPackage.getTransactionId(), deployPackage.getType());

        // execute is asynchronous, so the poll thread moves on at once while the package stays in
        // the active set until its task ends.
        ThreadPoolExecutor executor = getExecutor(deployPackage.getType());
        log.trace("Current number of tasks in queue: {} for type: {}", executor.getTaskCount(), deployPackage.getType());


        // execute, not submit, so a RuntimeException thrown inside the task reaches the thread's
        // uncaught exception handler instead of a dropped Future.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                log.info("Starting running transaction thread: {}", deployPackage.getTransactionId());
                // The lock file doubles as the progress marker that checkInProgress looks for, so
                // deleting it in finally lets a later poll pick the package up again if its zip is
                // still in the location.
                File lockFile = acquireLock(deployPackage);
                if (lockFile != null) {

                    log.debug("Exclusive lock on Deployment package acquired for transaction {}", deployPackage.getTransactionId());

                    String copiedDeployPackage = deployPackage.getPackageLocation().toString();
                    try {
                        // Only JAXBException and IOException are caught and logged; a
                        // RuntimeException still runs the finally block and then escapes to the
                        // worker thread.
                        transactionManager.handleDeployPackage(deployPackage);
                    }
                    catch (JAXBException e) {
                        log.error("Unable to unmarshall the deployer transaction for the given transaction: " + deployPackage.getTransactionId(), e);
                    }
                    catch (IOException e) {
                        log.error("Unable to unmarshall the deployer transaction for the given transaction: " + deployPackage.getTransactionId(), e);
                    }
                    finally {
                        log.debug("Removing exclusive lock on Deployment package: {} with type: {}.", deployPackage.getTransactionId(), deployPackage.getType());
                        lockFile.delete();

                        packageFinished(copiedDeployPackage);
                    }
                }
                else {
                    // Held elsewhere: the path leaves the active set, and later polls skip it only
                    // while the holder's progress file exists. A lock file that cannot be created
                    // leaves the path in the active set, so it is not retried on every poll.
                    log.info("No Lock could be acquired on Deployment package: {}.", deployPackage.getTransactionId());
                    if (checkInProgress(deployPackage)) {
                        packageFinished(deployPackage.getPackageLocation().toString());
                    }
                }
            }
        });
    }

    /**
     * Returns the newly created progress file, or null when one already exists or it cannot be
     * opened or locked. The OS file lock is released before returning, so exclusivity afterwards
     * rests on the file existing, not on the lock.
     */
    private File acquireLock(DeployPackage deployPackage) {

        // Try to acquire lock on deploypackage - skip if in use
        try {

            File deployPackageLocation = deployPackage.getPackageLocation();
            File packageDirectory = deployPackageLocation.getParentFile();
            String lockFileName = getLockFileName(deployPackage);
            File lockFile = new File(packageDirectory, lockFileName);
            log.trace("Checking for lockfile: {}.", lockFile);

            if (!lockFile.exists()) {
                FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
                try {
                    // lock blocks until the whole file can be locked; the deployer identity is
                    // written into the file while the lock is held.
                    FileLock lock = channel.lock();
                    if (lock.isValid()) {

                        ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
                        byteBuffer.put(Deployer.getIdentity().getBytes());
                        // flip sets the limit to the bytes just put, so only the identity is
                        // written and not the rest of the 1024-byte buffer.
                        byteBuffer.flip();
                        channel.write(byteBuffer);

                        lock.release();
                    }

                    return lockFile;
                }
                finally {
                    channel.close();
                }
            }
            else {
                log.info("Ignoring package, Lockfile already exists for deploy package with transaction: {}.", deployPackage
                        .getTransactionId());
            }
        }
        catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so an invalid location is logged as an
            // error rather than at info level.
            log.error("Unable to create lockfile, location invalid", e);
        }
        catch (IOException e) {
            log.info("Could not create exclusive lock on transportpackage with transactionId, skipping processing: {}.", deployPackage
                    .getTransactionId());
        }

        return null;
    }

    private void writeWindowSize() {
        // The meta file sits in the queue location itself and holds only the window size, wrapped
        // in deployer-meta XML.
        File metaFile = new File(location, "meta.xml");

        log.info("Writing deployer window size: {}.", metaFile);

        if (metaFile.exists()) {
            metaFile.delete();
        }

        try {
            FileChannel channel = new RandomAccessFile(metaFile, "rw").getChannel();
            FileLock lock = channel.lock();
            if (lock != null) {
                try {
                    if (lock.isValid()) {
                        StringBuilder windowSizeBuilder = new StringBuilder();
                        windowSizeBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                        windowSizeBuilder.append("<deployer-meta>");
                        windowSizeBuilder.append("<windowsize>");
                        windowSizeBuilder.append(windowSize);
                        windowSizeBuilder.append("</windowsize>");
                        windowSizeBuilder.append("</deployer-meta>");

                        ByteBuffer byteBuffer = ByteBuffer.wrap(windowSizeBuilder.toString().getBytes());
                        channel.write(byteBuffer);
                    }
                }
                finally {
                    lock.release();
                    channel.close();
                }
            }
        }
        catch (FileNotFoundException e) {
            log.error("", e);
        }
        catch (IOException e) {
            log.error("", e);
        }
    }


    protected File[] getLocationZipFiles() {
        // listFiles returns null when the location is not a directory or an I/O error occurs.
        // Otherwise it returns only .zip paths not already active, compared by the same path
        // string that serves as the active-set key.
        return new File(location).listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                String path = pathname.toString();
                return (path.endsWith(".zip") && !activePackages.containsKey(path));
            }
        });
    }

    /**
     * True when the progress file exists in the package's own directory; it uses the same name
     * acquireLock creates, so a package locked by any handler sharing that directory reads as in
     * progress.
     */
    protected boolean checkInProgress(DeployPackage deployPackage) {
        String inProgressFileName = getLockFileName(deployPackage);
        File inProgress = new File(deployPackage.getPackageLocation().getParent(), inProgressFileName);
        return inProgress.exists();
    }

    /**
     * Builds the lock file name
     *
     * @return the name of the lock file e.g. "transactionId_content.progress"
     */
    private String getLockFileName(DeployPackage deployPackage) {
        // The type suffix lets packages of different types that share one transaction id lock and
        // report progress separately.
        return URIUtils.createFileSafeName(deployPackage.getTransactionId()) + '_' +
                deployPackage.getType().toString().toLowerCase() + ".progress";
    }

    /**
     * Called on the poll thread once per package; the result must not be null, because its task
     * count is read straight away.
     */
    protected abstract ThreadPoolExecutor getExecutor(DeployPackage.DeployPackageType type);
}
