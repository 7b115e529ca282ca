package com.syverio.android.mobi;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.syverio.android.mobi.dao.IDeviceUploadDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceUploadDao;
import com.syverio.android.mobi.utils.ComponentLock;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.LockManager;

import fi.bralanor.card.SyveRioCardUpload;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Thread listening for connections on the Android device and spawning worker threads that handle the requests.
 * Worker threads are of multiserver type.
 */
public class MasterServerThread extends Thread {

	private final static String TAG = "MasterServerThread";
	private static final int SERVICE_INTERVAL = 30000;

    private volatile boolean mAPConnectTaskRunning = false;
    
	/**
	 * Iterators are snapshots, so removeThread can run while another thread walks the set without
	 * a ConcurrentModificationException.
	 */
	private final CopyOnWriteArraySet<MultiServerThread> threads = new CopyOnWriteArraySet<MultiServerThread>();

	private volatile boolean listening = false;
	private volatile boolean terminate = false;
	ServerSocket serverSocket = null;

	private final Runnable housekeepingCheck = new Runnable() {
	    @Override
	    public void run() {
	    	SyveRioAndroid app = (SyveRioAndroid ) SyveRioAndroid.mContext;
	    	app.doHousekeeping();
	    }
	};

	// handle any uncaught exceptions
	protected Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			// The cast holds because this handler is installed only on MultiServerThread workers
			// in doListenCheck.
			MultiServerThread mst = (MultiServerThread)t;
			String msg = "";
			if (e.getMessage() != null)
				msg +=  ", "+e.getMessage();
			Log.i(TAG,"Uncaught exception["+mst.getThreadId()+"]: "+msg);
			e.printStackTrace();
		}

	};
	
	// waits to see whether the SyveRio card opens any further connections.
	// If no worker thread shows up within the wait interval, the session
	// is considered complete and a local broadcast is sent so that other
	// components of this app can be notified.
    private Runnable sessionCompleteRunnable = new Runnable() {
        // Polls every 10 s for up to 3 min, which is 180000 / 10000 = 18 checks. It returns as
        // soon as any worker exists. An interrupt ends polling early, but the final empty check
        // still runs before status 25 is broadcast.
        public void run() {
            // only check threads in first 3 mins
            long waitTime = 3*60*1000;
            // if no upload worker thread got spawned in this interval
            // it means the SyveRio card session is complete and we
            // can release system locks
            final long DELTA = 10*1000;
            String s = "sessionCompleteRunnable()... waitTime = "+waitTime;

            while (waitTime > 0) {
                try {
                    Thread.sleep(DELTA);
                    waitTime -= DELTA;

                    int nThreads = threads.size();
                    if (nThreads > 0) {
                        // something happened
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }

            if (threads.size() == 0) {
                // broadcast the session complete message so
                // that any components of this app holding locks
                // can release them.
                broadcastIntentLocal(25);
            }
        }
    };


	private final LockManager lockMgr = LockManager.getInstance();
    /**
     * Field initializers run after super("MasterServerThread"), so the lock is allocated under
     * that name.
     */
    private final ComponentLock mylock = lockMgr.allocateLock(getName());
    
	private volatile IDeviceUploadDao deviceUploadDao = new SqlDeviceUploadDao();
	
	public MasterServerThread() {
		super("MasterServerThread");
        // The DAO is opened here with the app context and closed only when run() leaves its loop.
        deviceUploadDao.initialize(SyveRioAndroid.mContext);
	}

    public final SyveRioCardUpload getUpload(String fileSignature) {
        return deviceUploadDao.getUpload(fileSignature);
    }

    public final boolean addUpload(SyveRioCardUpload deviceUpload) {
        return deviceUploadDao.addUpload(deviceUpload);
    }

    public final void updateUpload(SyveRioCardUpload deviceUpload) {
        deviceUploadDao.updateUpload(deviceUpload);
    }
	
    
	/**
	 * Matches a different worker (id != tid) with the same signature. Workers with a null
	 * signature or id -1 are never matched.
	 */
	public MultiServerThread findThread(int tid, String fsignature) {
		Iterator iter = threads.iterator();
		while (iter.hasNext()) {
			MultiServerThread mst = (MultiServerThread)iter.next();
			String msig = mst.getThreadSignature();
			int id = mst.getThreadId();
			if (msig != null && id != -1) {
				if (id != tid && msig.equals(fsignature)) {
					return(mst);
				}
			}
		}
		return(null);
	}
	
	/**
	 * Asks the worker to stop and waits at most 1 s. A worker still alive after that is
	 * force-cleaned and false is returned.
	 */
	public boolean killThread(MultiServerThread mst) {
		boolean rc = true;
		
		mst.shouldStop();
		try {
			mst.join(1000);
		} catch (InterruptedException e) {
		}
		
		if (mst.isAlive()) {
			mst.forceCleanup();
			rc = false;
		}
		
		return(rc);
	}
	
	/**
	 * Kills at most one matching worker, using the same matching rule as findThread.
	 */
	public boolean findThreadAndKill(int tid, String fsignature) {
		boolean rc = false;
		String s = "findThreadAndKill id:"+tid;
		
		Iterator iter = threads.iterator();
		while (iter.hasNext()) {
			MultiServerThread mst = (MultiServerThread)iter.next();
			String msig = mst.getThreadSignature();
			int id = mst.getThreadId();
			if (msig != null && id != -1) {
				if (id != tid && msig.equals(fsignature)) {
					Log.i(TAG,"Killing upload "+id);
					killThread(mst);
					rc = true;
					break;
				}
			}
		}
		
		return(rc);
	}
	
	
	/**
	 * should not be called from the outside, except inside a threadgroup's thread.
	 */
	public void shouldStop() {
		listening = false;
		Iterator iter = threads.iterator();
		while (iter.hasNext()) {
			MultiServerThread mst = (MultiServerThread)iter.next();
			if (mst.isAlive()) mst.shouldStop();
		}
		try {
			if(serverSocket != null) {
				// Closing the socket makes a blocked accept() in doListenCheck throw, which lets
				// its loop see listening == false.
				serverSocket.close();
			}
			serverSocket = null;
		} catch (IOException e) {
		}
		serverSocket = null;
		try {
			// Gives workers 100 ms to exit so cleanThreads can drop the ones no longer alive.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cleanThreads();
	}

	public void terminate() {
		// The flag is read only by the loop in run(), after it wakes from wait().
		terminate = true;
		shouldStop();
		synchronized(this) {
			this.notify();
		}
	}
	

	/**
	 * Workers are sorted by getThreadPosition so the oldest are force-cleaned first. Each is
	 * force-cleaned before removal, so removeThread's lock release follows the cleanup.
	 */
	synchronized public void drainThreads(int nmax) {
		// get a sorted list by position in queue
		List<MultiServerThread> newList = new ArrayList<MultiServerThread>();

		// first copy to a list
		
		Iterator iter = threads.iterator();
		while (iter.hasNext()) {
			MultiServerThread mst = (MultiServerThread)iter.next();
			newList.add(mst);
		}
		
		// sort the list
		Collections.sort(newList,new Comparator<MultiServerThread>() {
			public int compare(MultiServerThread x, MultiServerThread y) {
				return (x.getThreadPosition() > y.getThreadPosition() ? 1 : (x.getThreadPosition() < y.getThreadPosition() ? -1 : 0));
			}
		});

		// then process the sorted list. do the oldest threads first
		int noofThreads = newList.size();

		iter = newList.iterator();
		while (iter.hasNext()) {
			MultiServerThread mst = (MultiServerThread)iter.next();

			if (noofThreads < nmax) break;

			//   try to kill the threads early, otherwise we'll end up
			//   with a crash
			mst.forceCleanup();
			noofThreads--;

			removeThread(mst);
		}

	}

	synchronized public void cleanThreads() {
		// Iterates a snapshot, so removing inside the loop does not skip or repeat entries.
		Iterator iter = threads.iterator();
		while (iter.hasNext()) {
			MultiServerThread mst = (MultiServerThread)iter.next();
			// remove all inactive threads
			if (mst.getState() == Thread.State.TERMINATED) {
				if (!mst.isAlive()) {
					String s = "Cleaning thread " +mst.getThreadId();

					removeThread(mst);
				}
			}
		}
		// Status 1 is broadcast after every pass, even when nothing was removed.
		broadcastIntentLocal(1);
	}

	synchronized public void removeThread(MultiServerThread mst) {
		String s =  "Remove thread " + mst.getThreadId() + " from total :" + threads.size();
		
		threads.remove(mst);
		// Runs only when the last worker leaves. All locks are released together, whatever the
		// number of acquireLock calls made per connection.
		if (threads.size() == 0) {
			// all transfers complete. release the locks held by this thread.
			lockMgr.releaseLock(0,mylock);
			lockMgr.releaseLock(1,mylock);
			if (SyveRioAndroid.useScreenLock) {
			    lockMgr.releaseLock(2,mylock);
			}
			
			// Status 6 marks the end of transfers. The watcher thread may later add status 25 if
			// no new worker arrives.
			broadcastIntentLocal(6);

			// start a thread that waits to see whether the SyveRio card is finished
			// with all network transfers and then notifies the app locally
	        Thread tr = new Thread(sessionCompleteRunnable);
	        tr.start();

			SyveRioAndroid.xferStatus.cardTransfer.active = false;
		}
	}

	private boolean doListenCheck() {
		boolean rc = false;
			    Socket socket = null;

			    try {
			        // The card connects to this fixed port. If the bind fails, the method returns
			        // false without listening.
			        serverSocket = new ServerSocket(59278);
			    } catch (IOException e) {
			    	String s = "Could not listen on port: 59278: " + e.getLocalizedMessage();
			    	return(rc);
			    }
			    rc = true;
			    long alertSent = 0;
			    while (listening) {
			    	try {
				    	// if there are too many, just drain a few will be started again
				    	if (threads.size() > 10) {
				    		// Triggered only above 10 workers.
				    		drainThreads(2);
				    	}
				    	
				    	// Adds a 200 ms pause before each accept.
				    	Thread.sleep(200);
				    	Log.i(TAG,"Waiting for incoming connection...");
				        socket = serverSocket.accept();

				    	// check for space on SD card and bail if less than 10MB avail
				    	int sdState = SyveRioAndroidUtils.isStorageSpaceAvailable(10L*1024*1024);
				    	
				    	// The threshold is 10 * 1024 * 1024 = 10485760 bytes. Any result <= 0
				    	// refuses the connection, but only 0 is logged and can raise the alert.
				    	if (sdState <= 0) {
			    	        try {
				    		    if (sdState == 0)
				    			    Log.i(TAG,"SD card is full");
			    	            socket.close();

			    	            // The low-space broadcast is sent at most once per doListenCheck
			    	            // call, because alertSent never returns to 0.
			    	            if (alertSent == 0 && sdState == 0) {
			    			        Intent intent = new Intent("com.syverio.android.mobi.LOW_DISK_SPACE");
			    			        SyveRioAndroid.mContext.sendBroadcast(intent);
			    			        alertSent = System.currentTimeMillis();
			    	            }
			    	        } catch (IOException e) {
			    	        }

			    	        // Backs off 30 s before accepting again, so a full card is not probed
			    	        // on every connection.
			    	        Thread.sleep(SERVICE_INTERVAL);
				    	} else {
				        	// space available above
				            MultiServerThread serverThread = new MultiServerThread(socket, SyveRioAndroid.mRxThreadCount++, this);

				            // Locks are taken for each accepted connection. They are released in
				            // removeThread when the set empties, or in the IOException branch
				            // below.
				            lockMgr.acquireLock(0,mylock);
							lockMgr.acquireLock(1,mylock);
							if (SyveRioAndroid.useScreenLock) {
							    lockMgr.acquireLock(2,mylock);
							}

				            // The worker joins the set before start(), so the set is never empty
				            // while it runs.
				            threads.add(serverThread);
							String s = "threads.add total="+threads.size()+"";

				            // set the thread parameters and start it
				            serverThread.setUploadId(SyveRioAndroid.getCardTransferId());
				            serverThread.setPriority(Thread.MIN_PRIORITY);
				            serverThread.setUncaughtExceptionHandler(genExceptionHandler);
				            // The Handler is bound to the main looper, so its toasts run on the
				            // UI thread.
				            serverThread.setHandler(new ToastHandler());
				            serverThread.setName("CardReceiver["+serverThread.getThreadId()+"]");
				            s = "Start thread: id="+serverThread.getThreadId();
				            serverThread.start();
						    SyveRioAndroid.xferStatus.cardTransfer.active = true;
				    	}
			        } catch (IOException e) {
			        	String s1 = "ioexception "+e.getMessage()+" in multiserverthread";
				        // This branch also runs when shouldStop closes the socket during accept().
				        lockMgr.releaseLock(0,mylock);
				        lockMgr.releaseLock(1,mylock);
				        if (SyveRioAndroid.useScreenLock) {
				            lockMgr.releaseLock(2,mylock);
				        }
				        rc = false;
			        } catch (InterruptedException e1) {
			        	// An interrupted sleep only continues the loop; listening decides whether
			        	// it ends.
			        	rc = true;
			        } 
			    }
				try {
		            if(serverSocket != null) {
		            	serverSocket.close();
		            }
				} catch (IOException e) {
				    
				}
		        serverSocket = null;
			
		return(rc);
	}

	public static class ToastHandler extends Handler  {
		public ToastHandler() {
			super(Looper.getMainLooper());
		}

		public void handleMessage(Message msg) {
			// first take out any toasts
			final String toastText = (String)msg.obj;
			// Only the presence of text matters. The toast always shows the fixed
			// accessDeniedInvalidKeyDetails resource.
			if (toastText != null) {
				Toast toast = Toast.makeText(SyveRioAndroid.mContext, SyveRioAndroid.mContext.getString(R.string.accessDeniedInvalidKeyDetails), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	};
	
	@Override
	public void run() {
		Log.i(TAG,"MasterServerThread started");
		// Prepares a Looper for this thread. ToastHandler posts to the main looper.
		Looper.prepare();


		while (!terminate) {
			boolean wasListening = listening;
			if (wasListening) doListenCheck();
        	try {
	    		synchronized(this) {
	    			// Sleeps until setListening or terminate notifies, unless the state already
	    			// changed. The loop then re-checks terminate and listening.
	    			if (!terminate && listening == wasListening) this.wait();
	    		}
		    } catch (InterruptedException x) {
		    }
		}

		Log.i(TAG,"MasterServerThread terminated");
		// close the dao before leaving
		if (deviceUploadDao != null)
		    deviceUploadDao.close();
		// Nulled after close so the DAO is not used once the thread ends.
		deviceUploadDao = null;
	}
	
	private void broadcastIntentLocal(int msg) {
	    // Broadcast this information via LocalBroadcast
        Intent lintent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
        // Codes sent from this class are 1 (cleanup pass), 6 (no workers left) and 25 (card
        // session complete).
        lintent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", msg);
        LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(lintent);
	}
	
	public boolean isListening()
	{
		return listening;
	}

	public void setListening(boolean listening)
	{
		this.listening = listening;
		
		synchronized(this) {
			// Wakes run() from wait() so it can start or skip doListenCheck with the new value.
			this.notify();
		}		
	}
}
