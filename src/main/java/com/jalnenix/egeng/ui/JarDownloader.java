package com.jalnenix.egeng.ui;

import com.jalnenix.egeng.vmlayer.MidletSuite;
import com.jalnenix.egeng.vmlayer.MidletSuiteManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Downloads JAR specified by application descriptor.
 */
public final class JarDownloader
implements Runnable {
  private static final int blockSize =
      MidletSuiteManager.getHttpBlockSize();

  private static final String[] statusMessages = {
    "900 Success",
    "901 Insufficient Memory",
    "902 User Cancelled",
    "903 Loss of Service",
    "904 JAR Size Mismatch",
    "905 Attribute Mismatch",
    "906 Invalid Descriptor",
    "907 Invalid JAR",
    "908 Incompatible Configuration or Profile",
    "909 Application Authentication Failure",
    "910 Application Authorization Failure",
    "911 Push registration failure",
    "912 Deletion Notification"
  };

  /** Application Descriptor URL. */
  private String url;

  /** Download monitor. */
  private NotifyController listener;

  /** Download event ID (for manual notification). */
  private int notifyId;

  /** Enable manual notification? */
  private boolean notifyEnabled;

  /** Current state: 0 running, 1 error, 2 finished, 3 waiting to launch. */
  private int state;

  /** Cancellation flag. */
  private volatile boolean cancelled;

  /** Current status code, an index into statusMessages. */
  private int statusIndex;
  private String lastStatus;

  /** Current MIDlet, null if none. */
  private MidletSuite suite;

  /** Downloading MIDlet, null if none. */
  private MidletSuite pendingSuite;

  private int contentLength;

  /** Progress total: JAR size plus a 2% margin. */
  private int totalSize;

  /** Progress count, starting at the 2% margin. */
  private int downloadedBytes;

  private String cookie;

  /**
   * Create downloader.
   *
   * Initializes to ready state.
   *
   * @param listener Download monitor
   * @param url Application Descriptor URL
   */
  public JarDownloader(NotifyController listener, String url) {
    this.url = url;
    this.listener = listener;
    this.state = 0;
    this.statusIndex = 2;
    this.lastStatus = null;

    WidgetLayout.putResource("*download_jar_size", "0");
    WidgetLayout.putResource("*download_message", "");
  }

  /**
   * Create downloader that passes a download event ID with the
   * install notification.
   *
   * Initializes to ready state with manual notification enabled.
   *
   * @param listener Download monitor
   * @param url Application Descriptor URL
   * @param notifyId download event ID
   */
  public JarDownloader(NotifyController listener, String url,
      int notifyId) {

    this.url = url;
    this.listener = listener;
    this.state = 0;
    this.statusIndex = 2;
    this.lastStatus = null;

    this.notifyId = notifyId;
    this.notifyEnabled = true;

    WidgetLayout.putResource("*download_jar_size", "0");
    WidgetLayout.putResource("*download_message", "");
  }

  /**
   * Thread worker.
   *
   * Fetches Application Descriptor and all data.
   */
  public final void run() {
    setState(0);
  }

  /**
   * Set current state.
   *
   * Runs state machine on state change.
   *
   * @param newState new state
   */
  private void setState(int newState) {
    int next = newState;

    state = next;
    if (state == 0) {
      listener.updateProgress(0);
      listener.handleNotify(state, this, lastStatus);

      suite = null;
      try {
        /* Fetch descriptor and download JAR. */
        suite = fetchDescriptor();
        next = 2;
      } catch (Exception e) {
        /* Clean up. */
        MidletSuite suite2 = pendingSuite;
        next = 1;
        finishInstall();
        if (suite2 != null) {
          try {
            suite2.install(false);
          } catch (Exception e2) {
            /* Ignore. */
          }
        }
        suite = null;
      }
      setState(next);
    } else if (state == 1) {
      listener.handleNotify(state, this, lastStatus);
    } else if (state == 2) {
      listener.handleNotify(state, this, lastStatus);
      state = 3;
    }
    lastStatus = null;
  }

  /**
   * Resume download.
   *
   * If waiting to launch, starts installed MIDlet.
   * If in error state, restarts.
   */
  public final void resume() {
    if (state == 3) {
      try {
        SuiteController.launchMidlet(suite, 1);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (state == 1) {
      /* Restart. */
      cancelled = false;
      state = 0;
      new Thread(this).start();
    }
  }

  /**
   * Cancel task.
   *
   * If in error or waiting-to-launch state, moves to the waiting-to-launch
   * state and notifies the monitor. Otherwise, flags the download as
   * cancelled.
   */
  public final void cancel() {
    if ((state == 1) || (state == 3)) {
      state = 3;
      listener.handleNotify(state, this, lastStatus);
    } else {
      statusIndex = 2;
      cancelled = true;
    }
  }

  /**
   * Download and parse application descriptor file.
   *
   * Check if there is enough storage and initates download.
   *
   * @return downloaded MIDlet
   * @exception Exception if there is an error while initiating download
   */
  private MidletSuite fetchDescriptor() throws Exception {
    pendingSuite = null;
    try {
      statusIndex = 3;

      HttpConnection conn = null;
      InputStream input = null;

      try {
        statusIndex = 6;

        /* Make connection. */
        conn = openConnection(url,
            "EGE/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.0",
            "text/vnd.sun.j2me.app-descriptor",
            null);

        /** Save Cookie header field. */
        String cookie = conn.getHeaderField("Set-Cookie");
        if( cookie != null ) {
            int semicolon = cookie.indexOf(";");
            if( semicolon != -1 )
                cookie = cookie.substring(0, semicolon);
        }
        this.cookie = cookie;

        input = conn.openInputStream();

        /* Get content length. */
        contentLength = (int)conn.getLength();

        /* Download and parse descriptor. */
        pendingSuite = MidletSuiteManager.createMidletSuite(
            readFully(input, contentLength, isChunked(conn)));
      } finally {
        closeConnection(conn, input);
      }

      statusIndex = 6;
    } catch (Exception e) {
      lastStatus = statusMessages[statusIndex];
      throw e;
    }

    listener.updateProgress(2);

    String value;
    int jarSize = 0;
    int needed = 0;

    try {
      statusIndex = 6;
      value = pendingSuite.getAppProperty("MIDlet-Jar-Size");
      jarSize = Integer.parseInt(value);

      WidgetLayout.putResource("*download_jar_size", value);

      needed = pendingSuite.getStorageSize();
      /* Progress starts at 2% of the JAR size. */
      downloadedBytes = (jarSize * 2) / 100;
      totalSize = jarSize * 2 / 100 + jarSize;
    } catch (Exception e) {
      lastStatus = statusMessages[statusIndex];
      throw e;
    }

    int shortfall;
    if ((shortfall = needed -
          MidletSuiteManager.getFreeStorageSpace()) > 0) {
      /* Warn user. */
      WidgetLayout.putResource("*bytes_needed",
          Integer.toString(shortfall));

      statusIndex = 1;
      lastStatus = statusMessages[statusIndex];
      throw new Exception();
    }

    statusIndex = 3;

    suite = downloadJar();
    return suite;
  }

  /** Fetch JAR archive.
   *
   * Shows the teaser if one is declared, downloads and installs the JAR.
   */
  private MidletSuite downloadJar() throws Exception {
    HttpConnection conn = null;
    InputStream input = null;
    MidletSuite jarSuite;

    try {
      /*
       * Fetch teaser if available. Failures are ignored.
       */
      String teaserUrl =
        pendingSuite.getAppProperty("EGE-Teaser-URL");
      if( teaserUrl != null ) {
        try {
          HttpConnection teaserConn = null;
          InputStream teaserInput = null;
          try {
            teaserConn = openConnection(teaserUrl, null, "text/plain",
                cookie);
            teaserInput = teaserConn.openInputStream();
            byte[] descr = readFully(teaserInput,
                (int)teaserConn.getLength(), isChunked(teaserConn));
            PropertiesFile propFile =
                new PropertiesFile(new ByteArrayInputStream(
                    descr));
            closeConnection(teaserConn, teaserInput);
            teaserConn = null;
            teaserInput = null;

            String mimeType =
              propFile.getProperty("Teaser-Resource-Type");
            if( mimeType == null )
              throw new NullPointerException();
            else if( mimeType.compareTo("image/png") != 0 )
              throw new IllegalArgumentException();

            /* Fetch teaser and show. */
            int type = 0;   // still image
            byte[] data = fetchBytes(
                propFile.getProperty("Teaser-Resource-URL"),
                cookie, 0);

            int numFrames;
            try {
              numFrames = Integer.parseInt(propFile.getProperty(
                  "Teaser-Number-Of-Frames"));
            } catch (Exception ne) {
              /* do not care */
              numFrames = 0;
            }

            if( numFrames > 1 )
              type = 2;  // sprite

            int framePeriod = 0;
            if( type != 0 ) {
              try {
                framePeriod = Integer.parseInt(
                    propFile.getProperty("Teaser-Frame-Period"));
              } catch (Exception ne) {
                /* do not care */
                framePeriod = 0;
              }
            }

            showTeaser(type, data, numFrames, framePeriod,
                propFile.getProperty("Teaser-Top-Text"));
          } finally {
            closeConnection(teaserConn, teaserInput);
          }
        } catch( Exception e ) {
          /* Do not care. */
        }
      }
      listener.handleNotify(state, this,
          pendingSuite.getAppProperty("MIDlet-Name"));

      statusIndex = 7;
      /* Format URL. */
      String url = pendingSuite.getAppProperty("MIDlet-Jar-URL");
      /*
       * The URL is absolute if a scheme ':' comes before the first '/'.
       * Otherwise it is resolved against the descriptor URL.
       */
      int slash = url.indexOf('/');
      int colon;
      if( ((colon = url.indexOf(':')) == -1) || (colon >= slash) ) {
        /* Relative route. */
        StringBuffer nurl = new StringBuffer();
        nurl.append(this.url.substring(0, this.url.lastIndexOf('/') + 1));

        /* Ignore leading "./". */
        if( url.startsWith("./") )
          nurl.append(url.substring(2));
        else
          nurl.append(url);
        url = nurl.toString();
      }

      conn = openConnection(url, null,
          "application/java, application/java-archive",
          cookie);

      input = conn.openInputStream();
      /* Download JAR. */
      statusIndex = 3;
      jarSuite = downloadJarBody(conn, input);
      closeConnection(conn, input);

      statusIndex = 7;

      listener.handleNotify(4, this, null);

      /* Install MIDlet. */
      int install;
      try {
        install = jarSuite.install(true);
      } catch (SecurityException e) {
        statusIndex = 9;
        throw new Exception();
      } catch (Exception e) {
        statusIndex = 7;
        throw new Exception();
      }
      if (install != 900) {
        statusIndex = install - 900;
        throw new Exception();
      }

      /* Indicate success in manual notifications. */
      statusIndex = 0;
      lastStatus = statusMessages[statusIndex];

      try {
        ScriptError.scanMidlet(jarSuite);
      } catch (Exception e) {
        SuiteController.resetSuites();
      }
    } catch (Exception e) {
      lastStatus = statusMessages[statusIndex];
      closeConnection(conn, input);
      throw e;
    }

    finishInstall();
    return jarSuite;
  }

  /**
   * Download JAR archive body.
   *
   * @param conn HTTP connection
   * @param input HTTP input stream
   * @exception Exception if there is an error while storing archive
   */
  private MidletSuite downloadJarBody(HttpConnection conn, InputStream input)
      throws Exception {
    /* Determine content length. */
    String value;
    int length = (int)conn.getLength();
    int declaredLength = 0;

    value = pendingSuite.getAppProperty("MIDlet-Jar-Size");
    declaredLength = Integer.parseInt(value);

    if (length == -1) {
      length = declaredLength;
    }

    if (length != declaredLength) {
      statusIndex = 4;
      throw new Exception();
    }

    /* Storage failures report 901, network failures 903. */
    statusIndex = 1;

    pendingSuite.startDownload();

    statusIndex = 3;

    /* Write JAR to storage. */
    byte[] block = new byte[blockSize]; /* input data */
    int next = input.read(block);
    while(( next != -1) && (cancelled == false) ) {
      /* Update status. */
      listener.updateProgress((downloadedBytes+=next)*100/totalSize);

      statusIndex = 1;

      /* Write downloaded data to storage. */
      pendingSuite.write(block, 0, next);

      statusIndex = 3;

      /* Let other threads run. */
      Thread.yield();

      /* Download more. */
      next = input.read(block);
    }

    /* Remove JAR if it is canceled. */
    if (cancelled) {
      pendingSuite.install(false);

      statusIndex = 2;
      lastStatus = statusMessages[statusIndex];
      throw new Exception();
    }

    /* Return downloaded MIDlet. */
    return pendingSuite;
  }

  /**
   * Add manual notification, try cached notifications, and clear
   * currently downloading state.
   *
   * @return false if notification cannot be updated
   */
  private boolean finishInstall() {
    try {
      /* Queue the install notification for this suite. */
      if (pendingSuite != null) {
        /* Lookup manual notification URL. */
        String url = pendingSuite.getAppProperty("MIDlet-Install-Notify");

        pendingSuite = null;

        if (url != null) {
          if (notifyEnabled) {
            /* Add URL with custom status. */
            PurchaseStore.putEntryWithType(url,
                statusMessages[statusIndex], notifyId);
          } else {
            PurchaseStore.putEntryDefault(url,
                statusMessages[statusIndex]);
          }
        }
      }

      /* Post manual notifications. */
      Enumeration e;
      String entry; /* URL@REPORT */
      String reportUrl; /* Manual notification URL. */
      String status; /* Status code payload */
      int p;

      for (e = PurchaseStore.loadEntries(); e.hasMoreElements();) {
        try {
          entry = (String)e.nextElement();

          p = entry.indexOf('@');
          reportUrl = entry.substring(0, p);
          status = entry.substring(p + 1);

          if (postReport(status, reportUrl) == true) {
            PurchaseStore.removeEntry(entry);
          }
        } catch (Exception e1) {
          ;
        }
      }
      ScriptError.refreshStatuses();

      /* Update store if needed. */
      return PurchaseStore.flushEntries();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Post install notification.
   *
   * @param body notification body
   * @param url notification URL
   * @return true if successful, false if cannot connect
   */
  private static boolean postReport(String body, String url) {
    HttpConnection conn;
    boolean success = false;

    /* Do nothing if there is nothing to send. */
    if (body == null || url == null) {
      return false;
    }

    try {
      /* Send request. */
      conn = (HttpConnection)Connector.open(url, Connector.WRITE);
      try {
        conn.setRequestMethod(HttpConnection.POST);
        conn.setRequestProperty("User-Agent",
            "EGE/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.0");
        OutputStream output = conn.openOutputStream();
        try {
          output.write(body.getBytes("UTF-8"));
        } finally {
          output.close();
        }

        /* Disregard response. */
        conn.getResponseCode();

        success = true;
      } finally {
        conn.close();
      }
    } catch (Exception e) {
    }
    return success;
  }

  /* Open HTTP connection. Only GET requests are supported!
   *
   * @param url HTTP request URL
   * @param agent User-Agent header, or null to send none
   * @param accept Accept header
   * @param cookie Cookie header, or null to send none
   * @return HTTP connection
   * @exception Exception if the provided URL does not point to HTTP resource
   * or the response is not 200 OK.
   */
  private static HttpConnection openConnection(String url,
      String agent, String accept, String cookie) throws Exception {

    HttpConnection conn;
    conn = (HttpConnection)Connector.open(url, Connector.READ);
    if (conn instanceof HttpConnection) {
      /* Initiate HTTP request. */
      conn.setRequestMethod(HttpConnection.GET);
      if( agent != null )
          conn.setRequestProperty("User-Agent", agent);
      conn.setRequestProperty("Accept", accept);
      conn.setRequestProperty("Accept-Charset", "UTF-8");
      if( cookie != null )
          conn.setRequestProperty("Cookie", cookie);

      /* Throw error for no OK status code. */
      int code;
      if ((code = conn.getResponseCode()) != HttpConnection.HTTP_OK) {
        StringBuffer buffer = new StringBuffer();
        if( code == HttpConnection.HTTP_PAYMENT_REQUIRED ) {
            /* The response body is the error message. */
            int length = (int)conn.getLength();
            byte[] reason = readFully(
                conn.openInputStream(), length, false);

            buffer.append(new String(reason, "UTF-8"));
        } else {
            String message = conn.getResponseMessage();
            conn.close();
            buffer.append(code).append(' ').append(message);
        }
        throw new Exception(buffer.toString());
      }
      return conn;
    } else {
      /* Abort. */
      throw new IllegalArgumentException();
    }
  }

  /** Close connection. */
  private static void closeConnection(HttpConnection conn, InputStream input){
    try {
      if( conn != null ) {
          conn.close();
      }
      if( input != null )
          input.close();
    } catch (Exception ioe) {
      /* Ignore. */
    }
  }

  private static boolean isChunked(HttpConnection conn) {
    // check chunked transfer encoding
    String encode;
    if (
        ((encode = conn.getRequestProperty("Transfer-Encoding")) != null) &&
        encode.toLowerCase().equals("chunked")
        ) {
      return true;
    }
    return false;
  }

  private static byte[] readFully(InputStream is, int length, boolean chunked)
      throws IOException {
    if (chunked) {
      throw new IOException("Chunk is not supported.");
    } else {
      if( length < 0 ) {
        /* Unknown length: read until end of stream. */
        byte[] data = new byte[0];

        try {
          byte[] buffer;
          int readBytes;
          do{
            buffer = new byte[4096];
            readBytes = is.read(buffer, 0, buffer.length);
            
            if( readBytes == -1 ) {
              // all data read
              break;
            } else {
              // concat data
              byte[] concat = new byte[data.length + readBytes];

              System.arraycopy(data, 0, concat, 0, data.length);
              System.arraycopy(buffer, 0, concat, data.length, readBytes);

              data = concat;
            }
          }while(true);
        } catch (IOException ioe) {
          // do not care
        }
        return data;
      } else { // length >= 0
        /* Grow with the data actually received, up to length bytes. */
        byte[] data = new byte[0];

        while( data.length < length ) {
          byte[] buffer = new byte[Math.min(4096, length - data.length)];
          int readBytes = is.read(buffer, 0, buffer.length);

          if( readBytes >= 0 ) {
            byte[] concat = new byte[data.length + readBytes];

            System.arraycopy(data, 0, concat, 0, data.length);
            System.arraycopy(buffer, 0, concat, data.length, readBytes);

            data = concat;
          } else {
            // end of stream before length bytes
            break;
          }
        }

        return data;
      }
    }
  }

  private static void showTeaser(int type, byte[] data,
      int numFrames, int framePeriod, String topText) {
    /* Show data. */
    if( type == 2 ) {
      // sprite
      Image image = Image.createImage(data, 0, data.length);

      int width = image.getWidth() / numFrames;
      if( width * numFrames != image.getWidth() )
        throw new ArithmeticException();
      int[] frames = new int[numFrames];

      for( int frame = 0; frame < numFrames; ++frame )
        frames[frame] = frame;

      Sprite anim = new Sprite(image, width, image.getHeight());
      anim.setFrameSequence(frames);

      try {
        WidgetLayout.putResource("*teaser_text", topText);
        if( NotifyController.instance != null &&
            NotifyController.instance.animation != null) {
          ImageItem item = NotifyController.instance.animation;
          ImageItem.sprite = anim;
          ImageItem.lastFrameTime = System.currentTimeMillis();
          WidgetLayout.setBounds(item.element,
              WidgetLayout.getX(item.element),
              WidgetLayout.getY(item.element), 0, 0);
          WidgetLayout.relayout(item.element);
        }
      } catch( Exception e ) {
        // do not care
      }
    } else if( type == 0 ) {
      // still image
      Image image = Image.createImage(data, 0, data.length);

      try {
        WidgetLayout.putResource("*teaser_text", topText);
        if( NotifyController.instance != null &&
            NotifyController.instance.animation != null) {
          ImageItem item = NotifyController.instance.animation;
          ImageItem.image = image;
          WidgetLayout.setBounds(item.element,
              WidgetLayout.getX(item.element),
              WidgetLayout.getY(item.element), 0, 0);
          WidgetLayout.relayout(item.element);
        }
      } catch( Exception e ) {
        // do not care
      }
    } else {
      throw new IllegalArgumentException();
    }
  }

  private static byte[] fetchBytes(String url, String cookie, int redirect)
      throws Exception {
    if( url != null ) {
      String accept = "image/png";

      HttpConnection conn = null;
      InputStream is = null;

      try {
        /* Get data. */
        conn = openConnection(url, null, accept, cookie);

        is = conn.openInputStream();

        return readFully(is, (int)conn.getLength(),
            isChunked(conn));
      } finally {
        closeConnection(conn, is);
      }
    } else {
      throw new NullPointerException();
    }
  }
}
