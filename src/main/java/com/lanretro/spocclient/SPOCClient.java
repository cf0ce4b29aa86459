/*
 * Runs a command-line SPOC client that takes settings from a properties file and then from flags,
 * registers a bump callback for one entity on a SpocRunner, and can loop on an interactive prompt.
 * connect loads properties, then each round parses args into settings plus queued --connect,
 * --exit and --prompt commands and acts on them in order; a --prompt command reads the next
 * round's args. mExit is shared by connect, done and waitUntilDone, which signal through this
 * object's monitor.
 */
package com.lanretro.spocclient;

import com.lanretro.commonutil.PropertyHelper;
import com.lanretro.spocclient.configuration.SpocSettings;
import com.lanretro.spocclient.connection.EndpointImpl;
import com.lanretro.spocclient.connection.SpocEndpointException;
import com.lanretro.spocclient.connection.SpocEntity;
import com.lanretro.spocclient.connection.SpocRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPOCClient - this client will connect to a SPOC entity using the SpocRunner. It will
 * configure itself and will handle stdin and stdout input/output.
 *
 * Examples:
 *   SPOCClient
 *   SPOCClient --help
 *   SPOCClient --prompt false --e 32 4143 0 --pi 30 --h localhost --pollinginterval 200
 *   SPOCClient --h localhost --pi 5
 *   SPOCClient --pf SPOCClient.properties
 *
 */
public class SPOCClient extends SpocSettings
{
    protected static final Logger logger = LoggerFactory.getLogger(SPOCClient.class);

    /**
     * Holds the properties read by loadProperties; its load merges files, so connect clears it
     * before loading.
     */
    private PropertyHelper mPropertyHelper;

    public SPOCClient()
    {
        mPropertyHelper = new PropertyHelper();
    }

    private boolean mConsole = true;

    /**
     * Console mode decides whether main ends the process after connect returns; --prompt and
     * --exit values change it.
     */
    public SPOCClient setConsole(boolean console)
    {
        mConsole = console;
        return this;
    }

    public boolean isConsole()
    {
        return mConsole;
    }

    /**
     * Null until a --connect command creates it; done ends it only when set.
     */
    private SpocRunner mSpocRunner;

    /** One reader serves every prompt, so piped lines are not lost between prompts. */
    private BufferedReader mReader;

    /**
     * Starts the client with the given flags and logs each bump. When the prompt ends, the
     * program ends at once; with --prompt false the runner thread keeps it listening.
     */
    public static void main(String[] args) throws SpocEndpointException
    {
        SPOCClient client = new SPOCClient();

        // Runs for each bump the runner reports; a null payload adds nothing to the log line,
        // otherwise its bytes are decoded as UTF-8 and quoted.
        client.connect( spocEntity ->
        {
            String payload = spocEntity.payload == null ? "" :
                " payload \"" + new String( spocEntity.payload, StandardCharsets.UTF_8 ) + "\"";

            logger.info( String.format( "Bump: entity \"%s\" channel %d revision %d%s",
                                        spocEntity.entityID, spocEntity.channel, spocEntity.rev, payload ) );
        }, args );

        // Console mode is on unless a --prompt or --exit value turned it off; done then wakes
        // waiters and ends the runner before the JVM stops.
        if( client.isConsole() )
        {
            client.done();
            System.exit( 0 );
        }
    }

    @Override
    public String toJson()
    {
        return "{ \"spocsettings:\": " + super.toJson() + ", \"console\": " + mConsole + " }";
    }

    public void connect(ISpocCallback spocCallback, String[] args)
        throws SpocEndpointException
    {
        connect( "SPOCClient.properties", spocCallback, args );
    }

    public void connect(String propertiesFilePath, ISpocCallback spocCallback, String[] args)
        throws SpocEndpointException
    {
        // Properties are cleared first because PropertyHelper.load adds to what it holds, so keys
        // from a file loaded in an earlier call would survive.
        logger.trace("SPOCClient.init BEGING :)");

        // clear the existing properties
        mPropertyHelper.clear();

        // load up the properties
        loadProperties(propertiesFilePath);

        // connected stops a second --connect in this call from starting another runner; it is
        // local, so a later call to connect can start a new one.
        boolean connected = false;
        boolean prompt = false;

        // The loop repeats only if a prompt ran and no --exit was seen. For example, args
        // --connect true give [--connect, --prompt]: the runner starts, then the prompt reads the
        // next round's flags.
        do
        {
            prompt = false;

            // update our settings from command line (priority) or properties
            // that we may have just loaded
            List<List<String>> userCommands = updateSettingsAndGetCommands( args );

            for ( List<String> userCommand : userCommands )
            {
                if( userCommand.contains( "--exit" ) )
                {
                    // Setting mExit here also stops a --prompt later in the same list, so the loop
                    // ends after this round.
                    mExit = true;
                }

                if( userCommand.contains( "--connect" ) )
                {
                    if( connected )
                    {
                        // A repeated --connect is only logged; the running runner keeps its entity
                        // and callback.
                        logger.warn( "SPOC client already connected!" );

                        continue;
                    }

                    // Endpoint, runner and entity use the settings after all of this round's flags
                    // were parsed, so flag order relative to --connect does not matter.
                    IEndpoint spocEndpoint = new EndpointImpl( super.getSpocHost(), super.getSpocUserAgent() );

                    mSpocRunner = new SpocRunner( spocEndpoint, super.getSpocPollingInterval() );

                    // create the SpocEntity that will get passed into the
                    // register method of the endpoint
                    SpocEntity spocEntity =
                        new SpocEntity( super.getSpocUser(),
                                        super.getSpocChannel(),
                                        super.getSpocRevision() );

                    try
                    {
                        // The callback is registered before start; if registering throws,
                        // connected stays false and the exception leaves connect, ending any
                        // prompt loop.
                        mSpocRunner.RegisterCallback( spocEntity, spocCallback );
                        mSpocRunner.start();

                        connected = true;
                    }
                    catch ( SpocEndpointException exp )
                    {
                        logger.warn( String.format( "Failed to register SpocCallback. A SpocException was thrown with statuscode \"%s\" and message \"%s\"", exp.getStatusCode(), exp.getMessage() ) );

                        // rethrow the exception to let the caller know
                        // we failed.
                        throw exp;
                    }

                }

                // One prompt a round, queued while the prompt is on; --exit ends it.
                if( !mExit && userCommand.contains( "--prompt" ) )
                {
                    prompt = true;

                    printCommands();

                    try
                    {
                        // The line read replaces args entirely, so only flags typed on it apply
                        // next round; settings applied earlier stay.
                        args = promptForCommands().toArray( new String[0] );
                    }
                    catch ( IOException ex )
                    {
                        // A read failure leaves args unchanged, so the next round re-applies the
                        // same flags.
                        logger.error( "SPOCCLient.promptForCommands caught excption: " + ex.getMessage() );
                    }
                }
            }

        } while ( prompt && !mExit );

        logger.trace("SPOCClient.init END :)");
    }

    /**
     * Set by an --exit command or by done and never reset, so once set, a later connect runs one
     * round with no prompt.
     */
    private Boolean mExit = false;

    /**
     * Blocks until done() has been called, or returns at once if it already was.
     */
    public void waitUntilDone()
    {
        try
        {
            synchronized ( this )
            {
                while ( !mExit )
                {
                    this.wait();
                }
            }
        }
        catch ( InterruptedException e )
        {
            // An interrupt prints the trace and returns even if done was never called.
            e.printStackTrace();
        }
    }

    /**
     * Sets mExit and wakes the waiters, then stops the runner if one was started.
     */
    public void done()
    {
        synchronized ( this )
        {
            // set to exit, then wake the waiters
            mExit = true;
            // notifyAll releases every thread blocked in waitUntilDone, not just one.
            this.notifyAll();
        }

        // end the async runner
        if ( mSpocRunner != null )
        {
            mSpocRunner.end();
        }
    }

    /**
     * Copies six keys into the settings, overwriting values from earlier flags. An absent key
     * reads as null, so a missing host or user agent becomes null while a missing channel,
     * revision or poll duration makes Integer.parseInt throw out of connect.
     */
    private void loadProperties(String sourceFile)
    {
        logger.trace("SPOCClient.loadProperties...");

        // load up the properties
        mPropertyHelper.setSourceFile( sourceFile );
        mPropertyHelper.load();

        // copy in the settings from the properties
        super.setSpocHost(mPropertyHelper.get("spoc.host"))
             .setSpocUserAgent(mPropertyHelper.get("spoc.useragent"))
             .setSpocUser(mPropertyHelper.get("spoc.entity.user"))
             .setSpocChannel(Integer.parseInt(mPropertyHelper.get("spoc.entity.channel")))
             .setSpocRevision(Integer.parseInt(mPropertyHelper.get("spoc.entity.revision")))
             .setSpocPollingInterval(Integer.parseInt(mPropertyHelper.get("spoc.poll.duration")));
    }

    /**
     * Applies leading flags to the settings and returns the commands to run, each a one-element
     * list. Flag names are lowercased but values are not, each value is taken by position even if
     * it starts with --, and unknown flags are skipped silently.
     */
    private List<List<String>> updateSettingsAndGetCommands(String[] args)
    {
        int i = 0;
        String arg = null;

        // collect our input commands and return them from
        // this method
        List<List<String>> commandsList = new ArrayList<>();
        // Starts true so the round ends with a queued --prompt unless a --prompt or --exit value
        // set it false.
        Boolean prompt = true;

        // Parsing stops at the first token without a leading --; for --h host extra --pi 5 the
        // host is set and --pi 5 is ignored.
        while (i < args.length && args[i].startsWith("--"))
        {
            arg = args[i++].toLowerCase();

            if (arg.equals("--host") || arg.equals("--h"))
            {
                if (i < args.length)
                {
                    super.setSpocHost(args[i++]);
                    logger.info("--host accepted: " + super.getSpocHost());
                }
                else
                {
                    logger.error("--host requires a SPOC hostname to be passed in!");
                }
            }

            if (arg.equals("--useragent") || arg.equals("--ua"))
            {
                if (i < args.length)
                {
                    super.setSpocUserAgent(args[i++]);
                    logger.info("--useragent accepted: " + super.getSpocUserAgent());
                }
                else
                {
                    logger.error("--useragent requires a spoc user agent to be passed in!");
                }
            }

            if (arg.equals("--entity") || arg.equals("--e"))
            {
                boolean error = false;

                if (i < args.length)
                {
                    super.setSpocUser(args[i++]);
                }
                else
                {
                    error = true;
                    logger.error("--entity requires a spoc user (param 1) to be passed in!");
                }

                if (i < args.length)
                {
                    // A non-numeric channel or revision makes parseInt throw NumberFormatException
                    // out of connect; for --e bob --pi 5 the token --pi is read as the channel and
                    // throws.
                    super.setSpocChannel(Integer.parseInt(args[i++]));
                }
                else
                {
                    error = true;
                    logger.error("--entity requires a spoc channel (param 2) to be passed in!");
                }

                if (i < args.length)
                {
                    super.setSpocRevision(Integer.parseInt(args[i++]));
                }
                else
                {
                    error = true;
                    logger.error("--entity requires a spoc revision (param 3) to be passed in!");
                }

                if(!error)
                {
                    logger.info("--entity accepted: " + super.getSpocUser() +
                                                  " " + super.getSpocChannel() +
                                                  " " + super.getSpocRevision());
                }
            }

            if (arg.equals("--pollinginterval") || arg.equals("--pi"))
            {
                if (i < args.length)
                {
                    super.setSpocPollingInterval(Integer.parseInt(args[i++]));
                    logger.info("--pollinginterval accepted: " + super.getSpocPollingInterval());
                }
                else
                {
                    logger.error("--pollinginterval requires a spoc polling interval to be passed in!");
                }
            }

            if (arg.equals("--properties") || arg.equals("--pf"))
            {
                if (i < args.length)
                {
                    // This file's values overwrite flags parsed before --pf in the same round,
                    // while later flags win; the helper is not cleared here, so keys from the
                    // earlier file stay.
                    loadProperties( args[i++] );
                }
                else
                {
                    logger.error("--properties requires a properties file path to be passed in!");
                }
            }

            if(arg.equals("--prompt"))
            {
                if(i < args.length)
                {
                    // parseBoolean is true only for true in any case, so --prompt yes turns the
                    // prompt and console mode off.
                    prompt = Boolean.parseBoolean(args[i++]);
                    setConsole(prompt);
                }
                else
                {
                    logger.error("--prompt requires a true or false to be passed in!");
                }
            }

            if( arg.equals( "--connect" ) )
            {
                if( i < args.length )
                {
                    // Only a true value queues --connect; --connect false queues nothing and logs
                    // no error.
                    Boolean connect = Boolean.parseBoolean( args[i++] );


                    if( connect )
                    {
                        List<String> command = new ArrayList<>();
                        command.add( "--connect" );

                        // collect our input commands and return them from
                        // this method
                        commandsList.add( command );
                    }
                }
                else
                {
                    logger.error("--connect requires a true or false to be passed in!");
                }
            }

            if( arg.equals( "--exit" ) )
            {
                if( i < args.length )
                {
                    // Either value queues --exit, which sets mExit in connect; the value only sets
                    // console mode and the trailing prompt. --exit true keeps console mode, so
                    // main calls done and exits; --exit false turns it off.
                    prompt = Boolean.parseBoolean(args[i++]);
                    setConsole(prompt);

                    List<String> command = new ArrayList<>();
                    command.add( "--exit" );

                    // and add the exit command so that we
                    // can stop the spoc runner
                    commandsList.add( command );
                }
                else
                {
                    logger.error("--exit requires a true or false to be passed in!");
                }
            }

            if (arg.equals("--help") || arg.equals("--?"))
            {
                printCommands();
            }
        }

        // Since prompt starts true, a round with no flags, such as an empty line at the prompt,
        // yields just [--prompt] and prompts again.
        if( prompt )
        {
            List<String> command = new ArrayList<>();
            command.add( "--prompt" );

            // queue the prompt after the other commands of this round
            commandsList.add( command );
        }

        logger.info(super.toJson());


        return commandsList;
    }

    private void printCommands()
    {
        // A TreeMap prints the entries sorted by key, not in insertion order.
        Map<String, String> help = new TreeMap<>();
        help.put("--h, --host <host>", "Set SPOC hostname (default: localhost)");
        help.put("--ua, --useragent <user agent>", "Set SPOC user agent (default: SpocUserAgent/1.0/Client)");
        help.put("--pi, --pollinginterval <polling interval>", "Set the SPOC polling interval in seconds (default: 300)");
        help.put("--pf, --properties <properties file>", "Load settings from given properties file");
        help.put("--e, --entity <user> <channel> <revision>", "Set SPOC entity for endpoint to listen for bumps");
        help.put("--prompt <true or false>", "Run without an interactive console prompt");
        help.put("--connect <true or false>", "Connects with the SPOC server and waits for bumps");
        help.put("--?, --help", "Print this list of commands");

        String output = "";

        Iterator<Map.Entry<String, String>> mapIterator = help.entrySet().iterator();
        while (mapIterator.hasNext())
        {
            Map.Entry<String, String> entry = mapIterator.next();

            // Pads each key to 50 columns: --prompt <true or false> has 24 characters and gets 26
            // spaces. Keys must stay under 50 characters so the width stays positive.
            int space = (50 - entry.getKey().length());

            output = output.concat("\t" + entry.getKey() + String.format("%" + (space) + "s", "") + entry.getValue() + '\n');
        }

        logger.info(output);
    }

    private List<String> promptForCommands() throws IOException
    {
        List<String> commandList = new ArrayList<>();
        String command = readLine("prompt:>\t");

        // end of input ends the prompt as --exit does
        if (command == null)
        {
            // End of input becomes --exit true: the next round queues --exit and --prompt, mExit
            // is set, the prompt is skipped and the loop ends.
            command = "--exit true";
        }

        // Tokens split on whitespace, so quoting cannot put a space inside a value.
        StringTokenizer tokens = new StringTokenizer(command);
        while (tokens.hasMoreTokens())
        {
            commandList.add(tokens.nextToken().trim());
        }

        return commandList;
    }

    private String readLine(String format, Object... args) throws IOException
    {
        // Without a console, the prompt goes to the log and input is read from stdin as UTF-8.
        // Returns null at end of input.
        if (System.console() != null)
        {
            return System.console().readLine(format, args);
        }

        logger.info(String.format(format, args));

        // use UTF-8 for System.in
        if (mReader == null)
        {
            mReader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        }
        return mReader.readLine();
    }

}
