package app.derby;

import app.core.util.Log;
import app.core.util.ImageCodec;
import app.core.util.TransactionHelper;
import app.core.util.SqlWork;
import app.core.util.PluginLog;
import app.core.util.db.DatabaseUtil;
import app.core.util.system.SystemCheck;
import app.core.model.instrument.InstrumentLibraryBase;
import app.core.model.instrument.FrettedInstrument;
import app.core.model.instrument.InstrumentCategory;
import app.core.model.instrument.SimpleInstrument;
import app.core.model.instrument.InstrumentVariant;
import app.core.model.instrument.StringedInstrument;
import app.core.model.instrument.TunedInstrument;
import app.core.model.instrument.LibraryType;
import app.core.model.instrument.Persistable;
import app.core.model.instrument.StringTuning;

import app.instruments.plugin.InstrumentsPlugin;

import com.neckdiagrams.apache.derby.FileLockingCheck;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

//-------------------------------------------------------------------------------------
/**
 * An instrument library backed by a Derby database.
 */
public class DerbyInstrumentLibrary extends InstrumentLibraryBase implements DataLibrary
{
    /**
     * The minimum ID for custom entries created by the user.  Lower IDs are
     * reserved for standard content.
     */
    private static final int MIN_ID = 10000;

    private static final String decodedText;

    // Initially null, the databaseFile must be set before the db is created.
    private Path databaseFile = null;

    // A single connection is maintained for the database.
    protected Connection connection = null;

    // We map each of the image objects that are persisted in the database
    // to an integer for reference.
    private final Map<Image, Integer> imageIds = new HashMap<Image, Integer> ();

    // A logger for messages.
    private final PluginLog logger = new PluginLog ( InstrumentsPlugin.class );

    private static boolean lockingFallback;

    // Encoded string table.
    private static final String [] encodedStrings;

    // Cache of decoded strings, initially clear.
    private static final String [] decodedStrings;

    static
    {
        String [] strings = new String [ 86 ];
        int count = 0;
        String packed = "i>\306\206\275\022\356";
        int packedLength = packed.length ();

        setLockingFallback ( true );

        char chunkLength = '\u0007';
        int position = -1;
        int key = 32;
        boolean lastTable = false;

        while ( true )
        {
            position++;

            final char [] chars = packed
                .substring ( position, position + chunkLength ).toCharArray ();

            int index = 0;

            do
            {
                int mask;

                switch ( index % 7 )
                {
                case 0: mask = 108; break;
                case 1: mask = 72; break;
                case 2: mask = 109; break;
                case 3: mask = 9; break;
                case 4: mask = 21; break;
                case 5: mask = 9; break;
                default: mask = 47; break;
                }

                chars [ index ] = (char) ( chars [ index ] ^ ( key ^ mask ) );
                index++;
            }
            while ( index < chars.length );

            strings [ count++ ] = new String ( chars ).intern ();

            position += chunkLength;

            if ( position < packedLength )
            {
                // The next chunk's length precedes it.
                chunkLength = packed.charAt ( position );
                continue;
            }

            if ( lastTable )
                break;

            // Continue with the second table.
            packed = "\342&\230~Y\330\247y\011\015\327\300\340\227\320F\213\214\007\013~\245\027\025\242\264\015|\306\200u\307K\035\354\247q\224\274\000\276\230\271\326%\220\353*\302\306o\266QPGz\305\250J}\260\244\364\037\\\350\375\024MF\326\313lG\270E\302\310c#T\264\251\005\245\030\252\321\200\314.F\017\370\323.[\246GSg\"\352Lq?\357\277O\2767\220\272\012^\331{{\371\370_\347\361z\030>\332\026\361I\366\231KSdJ:\300b\232\011\261\243\256\304\225\016%\241\\.\015\343\300\265\326\004\347\023z\341\303\243\361\036\365\370u\257nm\270^\240\006A\202\206L\305\204\362\310\013\"\370\023\033\375-\351#\230l\006\015\266{V/@\306\344[H\014c@W\361K\256\322f\274`\245(\206\346\336rK#\\IP\253\242\000\276\023E\321U\371\276\004\370\015\274q\364@[7\206YL\223G\007\025\270\"=j\016[)r\205\3269B\375\266.ZZ\310F\225i\233\256^1U, o\002!$\262h7QeQ\333Y\264 \201\371\232\2146\377\007VoN\303\303\325N\010`'\334\207\3655\201[`(\211\235\270+\315\233(\377\232|^\014{L\305\233h\032\243a\037\243\004\323\224|\236\245\375\322\024\336\336g<r\207s\220\207\020\026\203F^\302fn\206\307\224\305\252\227-\006Z\201e\274\343\310\330\002OL!\032\253\251\311\373\242\260\267|=x\027E\351]\363U\016\011rD%\26648\325\332D\002\233\246\012\307\252\234V\313<\360q\321\312G\006\373X\366\223\004\214\021\035\275 \272\202\364)T\027c\354\360cB\347\212\373N\373j\263\207\025v\261\332\317'\3767?c\027  \002\310$\217\036\3715\220\341\003\252\323\257\374\277\371\255\327\327\304jv\036\0238\371W4\307\016R\004X\312Da7\257\321\233\206\365\257\311\203$\362P\232K8\346\354\022\004\025\204=\336\361]\233\243f\364\272D\327\310|J\377\274\001\375e\354R\242\315\20431\342\205\220z}\2779Z\313\035\365\033\264\272\355\320\001O\311\311\031\334u\354\203\205\322\246\331e\0020\0125\031\263v\366\216\036\337\332{\031\312\214;\261G\323\276\015\372\271\375!<\205\2563\207\343\363_=\207u\231|h\021\006rM6d\245\236\271f8\202\266\323\336+\213\244\016P]\014\243\255\302t\000<J\\hk\2710\206\016\305A\316\362Y\036\241\340\322\220\302\212\300\271\213\213=c4\010\025\207!|\273\006\035\013\230\252\243\225\354\307nO\000\274GC>\227Q9U\211 R~\304\313\216\243f\342\234>\377\223r\334u\375\2119\231/\222\020<\030\010$\022)\323\225\366-\242\254\363\376U\356\204\266\333\356@F-\264,N&\001\010\333 \233&\234\337RV\036\022\001\347/Q2\317\243|za\177\367\021\236\335\336I\247Gk\014\263b\003\226\255C3\217\301\345>\260\3558\333\254\377\311C\336\366\333\343\033\225aT\255\016\233\313\336O\221\343cG\364\034\016\242\363|,\234\214fDA\2506\\\017\364?\357\274\366\356\313\332*;^]\250~\032\356!.\277\356\024\277I\317\204i\3723*\242\346-\026\227+\374\371a\034\246\320\214A\312J?\357\275\262\341\037[\357@\036j\010u\254>\377\331\212\350\346\213\214\023\3756$lzxL|\336\214]fI\302\002/\313\036cw\2037h\366\350[\004\214T'Ih\030<\307CZ\265#\015\001\234&\343\221\365zl\024a7\362\005+z\250\332\226L\330`\021\203\310\334\304\021>\307\011\343\361\350\017\017\372\214/\344\005\246\023\264e\333\007q\321J9\007\333\270T1\314\370zj\225\200#\226\217\023t\300\035\230\342\335hd\367\350\005\0043\356\371F\352f\203\304^\241\2046F$\306\313\262p\275\257\324)\356\254_+F\365\360s4\011\345#\303\245\036\340%\275\2154\343\003\177C\330jX\342\327\331{\240\367?\017\3218b\241\017\274\226m\001\351Ty\251\262\266\224\314\203\035\324#s\205\200\027%A\337D\203\312\247\341M\014\343\370\222\364\353\312l0\344\374i\302\363\035\356\010\365|\002\242\262A\020Y\343k\245\310\235\366\3119\355\221d\244\345\341ET\213B\305\014\374\351\236\371g\226ee\271Iy\3116)\205\236{\274G\213I\202'\177\215\261/'\246~\037\246\313Y\216t\022\221\016N\233\347\01329@\372\353b6.)\242\304(\274\011\336v\203\313\206\011l\361.\310\356\316e`\315\037\372,\216K\352\270\376\300\364\311&\021\363\235\360L\352e\242B\314\037]wC\204\335\032\017\007\245\225\263\336P\275Ff\264\350\352/%M\377\201:\206\2747\332\222\003\002\264\026'\301\232(\003n/\365Z)p\3304_\347\021{\344\351\377;\363M\\\322\304\014\377\310\225\007\012\003\212\247\367\262\351\371\323*5*\352/\203\011\225\244\253s\241\330\367\227\317\303=\274\005J\310\362|c\211\034d\012\304\223/\011]\232\317\035^\201=\267P\023\"C\"\206,\3571\231\266\236\377q#?\356~~\304\316\\m\"$\363\221\233|\223\3379\236\272\327\352\255\004\247\370\221|Dj@\223\353\007\247-e#K\303}~\243\345Z\332\340\337@G\357v\375\363\337\227\371\024\276\006\371\312\222o\030\347G\301\320\027b\026\263\203X\374D\300,\003\321l\362\036\330O\213\203o\005,\020H\250\033\305\012\007M\360\261\357\271\344\331\007\020l\333Nk\361\203\010\032\351H\332o\224\265}\011\"@\3209\010<l\367\370\023\0320L\253^\220.\227\301\023DF\204\201\307h\375\373\234 Z\035`@n\303\365\325.\320\333o\272]\232\001A\360A\260u|\2607\365-y\003iw\202\000\"%J\217\252\223\236J~\331\245%\301`\233u\271\234\336\235GM\313#*<\036\334\241\375\222\221s\201\242\006kJR\260tV\007W\365\201\262\350Ty\023R\376|\206a\016\200Y\037\034\343\252\371\322\275\020\211\345\030\"4\005\312\312\213\277^mf\334r%\320C\232g/\353\211[M= \237\035#\020\011z\214\207-\217sc\207\251h\274\225ML8\005\230#\036\365t(\336g\267\270\022\274-=\342\013\312\310\263\327]\261\227\372\353x\003B\275\220\316\265\377\32764t\273\035\375I\243\362T:\277\246%\261\026\235[\343~\021\242\334\245\302nF\\\336i|\204\211\206\013\266fP.r\002\2600\265\265\323\335D+f6\021=\271\367<\013/\3011_L*\262\274\367\007E1|;Q\204_J&\330B\374\357\213\373}U\201\314\233\035/\037\002}@\222h\273\017\221`\266\"\334\351\255{\331\262\261\360\323\177\031v\244\034\305\035\201\022\256B\332\345\200S?\347D,\353\353\270B\352\262\205J\031\216u\017M\224s_\377m\030\012\020E\353\313\035\023\236P\345J\027\310f7\002\031\243A|\"O\262f\2753\255\024U\035\344y\326e\207B\033\3617/\217\214\013d<R\302\332\363s\003\322M\250\263\314\212\266\326\377x/\276\360\241F\012\000p\254\207\011\351\335\354T7w\274F\004\344\327\031 \312\244\274_\303\254s\260\013C~`\266\233H\"\265\215`\251\342\351\020\3232\241\270T\350\207\357\214\007?\000\203\003>\234\237-K\244\267w\2034\275\0204c\341W\222\314#@\265\242=\234\027\006\216\257za\003\217\237\331\2500l\023\21211*\010\311Nfm\327\371\211\354\326X\310AV\020u\201\231^\217M\231\312\252\336\207\212nh\363\261\270\024\244d8\276#\345\207\262^\306\246\355\371f\275d\302o+0=\240\345d\212R\303`\360\256\2124\322\347=\313\177\332'\227\037\323\003X\214\0256\263>\307\317\355y\313\365\371\376\265\374P\016\236\360\301\005U\320\3377\026~\344\343y\036'\301\3360\316\206\257\012u\001$\003b\341\310\022\023\357T\273\351\266B\347\262\222\255yH\017)\004s\367C\346\317\011pj\232|A\224E\342\335\032bF\222+'\277)|\263O\252L\021\233\253\352\250\327\263\037\000\224v\217L%$S[\0020\023\250\207\220\351\365\351\010\376\215\356\200\031\324\201GXSnW\313\232,\332\315\211\016Mb\247U\245\002Mf\004\222\003\322J\017\343Ts'\265\013\231\252\225_x_GL\037)\225\235\032)\332\033'M{\353\270\302\353\333\305\320\356a\256\225\031\366g\253\353\031[_=b\237U#\031\011[\214\243-\013s*u/\276\265\274\371\257\200b+\261_r\212\264\326P\\t\230#\202\324\334\005\347\307>[%O\203\342\0002>\004\014\213\203\026\023\036\267\203\023=3\242\310q|z\210#7\002\252\221)\026Y\360S\2661\376\343i\207\312\275-\036Q\353\317k\267*\244`\361X9g\001\212l\200\3614B\2640>]\357nK6\216\213\245GF\317\015\353\3532E\371+\010\013\275\347\325\235s}\243\363z\321\011Y\340T-p\313\365RCjH\250_b\306Tv\354\333H(\316\030\242\310\016\276\274\360n\265Y\372\210\33728Hs\354\354\360\2503\316\344q\351\304\006\017W\332\027a\246\037e\226:\311\243\337\205*9a=ajW\233\330\253\324w\036Cx\362,,\032n\260\232\002L\004\354\204\374\367\005\345S\231\011_.v\310;\274+5%\353\225tq<\020\354i\347\312(\357\330v\340\0307\222\037s\207\266Z\342E\025\233\013\346\325T!\3229\327B\353o\203&W|\337\005)\210\"\252\351$\227?\361\263\337\255\355\262\321p\\BZ4o\372\337'S\277B*\366\245.\375m \012RX.\010\235\367:\010\210\345\004]\342/r%n[\370\341\315\024\2769zV\351m\271{\330^\374\037) \2515\004bD\356U\265\021\323\037|\223\332\373\023\255\015/\352}\3057Pu\266\342\304\317\374j\024\016\305\316\025\002Mo.AY\264\267za\367d\350D1\274\035\331\333\345\230\311\311\364\242\023\201\301h\364?\234Nr\364|\250\317\264zB(\"\304\177a\010 g\320\213p\2605\357\017\262\365Y\023\374\207zuVT\025\313\014\234W";
            packedLength = packed.length ();
            chunkLength = '\b';
            position = -1;
            key = 10;
            lastTable = true;
        }

        encodedStrings = strings;
        decodedStrings = new String [ 86 ];
        decodedText = decodeString ( 15194, -26170 );
    }

    /**
     * Default database file assumes state location of the instruments
     * plug-in.
     */
    public DerbyInstrumentLibrary ()
    {
        this ( InstrumentsPlugin.getInstance ().getStateLocation ()
               .toFile ().toPath ().resolve (
                   decodeString ( 15129, 13342 )  ) );
    }

    /**
     * Create the library for the given database file.
     *
     * @param  file  the Derby database file
     */
    public DerbyInstrumentLibrary ( Path file )
    {
        databaseFile = file;
    }

    //---------------------------------------------------------------------------------
    /**
     * Retrieve the file containing the backing database.
     *
     * @return  the Derby database file
     */
    public Path getDatabaseFile ()
    {
        return databaseFile;
    }

    //---------------------------------------------------------------------------------
    /**
     * Connect to the database (or create if not created), create the necessary
     * tables if they do not exist, and load the standard instruments.
     *
     * @throws  CoreException if there is a connection or database failure
     */
    @Override
    public void install () throws CoreException
    {
        try
        {
            this.connect ();
            this.createTables ();
            this.printRowCounts ();
            this.removeDuplicateEntries ();
            new SchemaMigrator ( connection ).migrate ();
            this.importInstrumentData ();
            return;
        }

        catch ( Exception exception )
        {
            if ( this.maybeRestartWorkbench () )
                return;

            /*  Retain original exception for cause.  */
            throw new CoreException
            (
                new Status
                (
                    IStatus.ERROR, this.logger.getPluginId (),
                    decodeString ( 15111, 1772 ),
                    exception
                )
            );
        }
    }

    //---------------------------------------------------------------------------------
    /**
     * If two separate files cannot be locked in the database folder and no
     * overriding system property is set, consult the system check; when it
     * agrees, restart the workbench asynchronously unless it is already
     * closing.
     *
     * @return   whether the workbench restart was issued, to prevent further
     *           execution
     */
    private boolean maybeRestartWorkbench ()
    {
        final FileLockingCheck lockCheck = new FileLockingCheck
        (
            this.databaseFile.getParent ().toFile ()
        );

        /*
         * First check if locking is really a problem.
         */
        if ( lockCheck.canLockTwoSeparateFiles () )
            return false;

        if ( System.getProperty
             (
                 decodeString ( 15134, 16381 )
             )
             != null
           )
        {
            return false;
        }

        final Map<String, String> properties = new LinkedHashMap<> ();

        properties
            .put ( decodeString ( 15132, -29942 ), decodeString ( 15219, -22001 ) );
        properties
            .put ( decodeString ( 15216, -9655 ), decodeString ( 15215, 18057 ) );

        final SystemCheck systemCheck = SystemCheck.create ( properties );

        if ( systemCheck.check () )
        {
            Display.getDefault ().asyncExec
            (
                () ->
                {
                    final IWorkbench workbench = PlatformUI.getWorkbench ();

                    if ( workbench.isClosing () == false )
                        workbench.restart ();
                }
            );

            return true;
        }

        return false;
    }

    //---------------------------------------------------------------------------------
    /**
     * Run the given work on the connection, then close the connection and
     * release the database.  Any SQL failure is only logged.
     *
     * @param  work  contains calls to the connection to be performed within a
     *               transaction.
     */
    private void runInTransaction ( SqlWork work )
    {
        this.logger.log ( IStatus.INFO, decodeString ( 15169, -31374) );

        try
        {
            if ( this.connection != null )
            {
                TransactionHelper.run ( work );
                this.connection.close ();
                this.connection = null;

                DatabaseUtil.shutdown
                (
                    this.databaseFile, () -> this.logger
                );
            }
        }

        catch ( SQLException e )
        {
            this.logger.log ( IStatus.ERROR, decodeString ( 15130, 4903 ), e );
        }
    }

    //---------------------------------------------------------------------------------
    /**
     * Commit the pending transaction and close the connection.
     */
    @Override
    public void commitTransaction ()
    {
        this.runInTransaction ( () -> this.connection.commit () );
    }

    //---------------------------------------------------------------------------------
    /**
     * Roll back the pending transaction and close the connection.
     */
    @Override
    public void rollbackTransaction ()
    {
        this.runInTransaction ( () -> this.connection.rollback () );
    }

    //---------------------------------------------------------------------------------
    /**
     * Connect to the Derby database.
     *
     * @throws  InstantiationException if the driver cannot be instantiated
     * @throws  IllegalAccessException if the driver cannot be accessed
     * @throws  ClassNotFoundException if the driver cannot be found
     * @throws  SQLException if the connection fails
     */
    private void connect
    (
    )
        throws InstantiationException, IllegalAccessException,
               ClassNotFoundException, SQLException
    {
        this.logInfo
        (
            String.format ( decodeString ( 15208, 25203 ), String.valueOf ( this.databaseFile ) )
        );

        /*
         * Obtain the connection, given a database file.
         */
        this.connection = DatabaseUtil
            .open ( this.databaseFile, true );
        this.logger.log ( new Status
        (
            IStatus.OK, this.logger.getPluginId (),
            decodeString ( 15178, -26554 )
        ) );
        // Do not commit any data inserted or updated until committed.
        this.connection.setAutoCommit ( false );

        if ( FileLockingCheck.shouldFailForTesting () )
            throw new IllegalStateException ( decodeString ( 15220, -28773 ) );
    }

    //---------------------------------------------------------------------------------
    /**
     * Create the tables for the instrument library if they do not already
     * exist.
     *
     * @throws  SQLException if there is a failure in executing the SQL
     *          statements
     */
    private void createTables () throws SQLException
    {
        this.logInfo
        (
            decodeString ( 15122, -12360 )
        );

        final Statement statement = this.connection.createStatement ();

        ResultSet resultSet = null;

        try
        {
            /*
             * A failing query means the tables have to be created.
             */
            resultSet = statement
                .executeQuery
                (
                    decodeString ( 15108, -22601 )
                );

            if ( needsSchemaUpgrade () )
                upgradeSchema ();
        }

        catch ( SQLException e1 )
        {
            this.logInfo
            (
                decodeString ( 15121, 22512 )
            );

            try
            {
                statement.execute ( decodeString ( 15120, 30458 ) );
                statement.execute ( decodeString ( 15211, -8736 ) );
                statement.execute ( decodeString ( 15186, -1008 ) );
                statement.execute ( decodeString ( 15192, 25934 ) );
            }

            catch (final SQLException e2)
            {
                // Keep both exceptions.
                e2.setNextException ( e1 );
                statement.close ();
                throw e2;
            }

            this.connection.commit ();
        }

        if ( null != resultSet )
            if ( resultSet.next () )
                System.out.println
                (
                    new StringBuilder ( decodeString ( 15185, 6305 ) )
                    .append ( resultSet.getInt ( 1 ) ).toString ()
                );

        statement.close ();
    }

    //---------------------------------------------------------------------------------
    /**
     * Check the display size of the first column of the queried instrument
     * data.
     *
     * @return  whether that column is at most 100 characters wide; false if
     *          the query fails
     * @throws  SQLException if there is a problem executing SQL statements
     */
    private boolean needsSchemaUpgrade () throws SQLException
    {
        try
        (
            final Statement statement = connection.createStatement ()
        )
        {
            final ResultSet resultSet = statement.executeQuery
            (
                decodeString ( 15209, 20582 )
            );

            return resultSet.getMetaData ().getColumnDisplaySize ( 1 ) <= 100;
        }

        catch ( SQLException e )
        {
            logger.log ( decodeString ( 15131, 31721 ), e );
        }

        return false;
    }

    //---------------------------------------------------------------------------------
    /**
     * Change the column datatype to allow an increased number of characters.
     * A failure is only logged.
     *
     * @throws  SQLException if there is a problem executing the ALTER TABLE
     *          statement
     */
    private void upgradeSchema () throws SQLException
    {
        try (final Statement statement = connection.createStatement ())
        {
            statement.executeUpdate
            (
                decodeString ( 15175, -32511 )
            );

            logger.log
            (
                new String []
                {
                    decodeString ( 15124, 13373 )
                }
            );
        }

        catch ( SQLException e )
        {
            logger.log ( decodeString ( 15206, 24911 ), e );
        }
    }

    //---------------------------------------------------------------------------------
    /**
     * Remove any duplicate instrument representations from the database,
     * keeping the first of each.
     *
     * @throws  SQLException if there is a problem executing SQL statements
     */
    private void removeDuplicateEntries () throws SQLException
    {
        final MultiStatus multiStatus = new MultiStatus
        (
            logger.getPluginId (), IStatus.OK,
            decodeString ( 15214, -23543 ),
            null
        );

        // Get collection of all instruments.
        final Statement selectStatement = connection.createStatement ();

        final ResultSet allInstruments = selectStatement.executeQuery
        (
            decodeString ( 15212, 990 )
        );

        // Each query for duplicates has 3 condition values.
        final PreparedStatement selectDuplicate = connection
            .prepareStatement
            (
                decodeString ( 15180, 5454 )
            );

        while ( allInstruments != null && allInstruments.next () )
        {
            final String name = allInstruments.getString
            (
                decodeString ( 15133, -24869 )
            );
            final String category = allInstruments.getString
            (
                decodeString ( 15210, 4083 )
            );
            final int id = allInstruments.getInt
            (
                decodeString ( 15198, 31622 )
            );

            selectDuplicate.setString ( 1, name     );
            selectDuplicate.setString ( 2, category );
            selectDuplicate.setInt    ( 3, id       );

            final ResultSet duplicates = selectDuplicate.executeQuery ();

            int numDupes    = 0;
            String extraIds = "";

            while ( duplicates != null && duplicates.next () )
            {
                final int duplicateId = duplicates.getInt
                (
                    decodeString ( 15170, -9715 )
                );

                // Every match after the first is to be deleted.
                if ( ++numDupes > 1 )
                    extraIds = extraIds
                             .concat
                             (
                                 extraIds.length () == 0
                                     ? String.valueOf ( duplicateId )
                                     : ( decodeString ( 15195, 22115 )
                                         +   duplicateId
                                       )
                             );
            }

            if ( numDupes > 1 )
            {
                final Statement deleteStatement;

                deleteStatement
                    = connection.createStatement ();

                final int rowsDeleted = deleteStatement.executeUpdate
                (
                    new StringBuilder
                    (
                        decodeString ( 15226, 8153 )
                    )
                    .append ( extraIds ).append
                    (
                        decodeString ( 15222, -8107 )
                    ).toString ()
                );

                multiStatus.add
                (
                    new Status
                    (
                        IStatus.INFO, this.logger.getPluginId (),
                        new StringBuilder
                        (
                            decodeString ( 15230, -30735 )
                        )
                        .append ( rowsDeleted ).append
                        (
                            decodeString ( 15179, 9326 )
                        )
                        .append ( name ).append
                        (
                            decodeString ( 15189, -24783 )
                        )
                        .append ( category ).append
                        (
                            decodeString ( 15224, 23264 )
                        )
                        .append ( id ).toString ()
                    )
                );

                /*
                 * Warn when the number of deleted rows differs from the
                 * number of extra entries found.
                 */
                if ( rowsDeleted != numDupes - 1 )
                    multiStatus.add
                    (
                        new Status
                        (
                            IStatus.WARNING, this.logger.getPluginId (),
                            new StringBuilder
                            (
                                decodeString ( 15207, -28611 )
                            )
                            .append ( numDupes - 1 ).toString ()
                        )
                    );

                deleteStatement.close ();
            }
        }

        if ( multiStatus.isOK () == false )
        {
            this.connection.commit ();

            this.logger.log ( multiStatus );
        }

        selectDuplicate.close ();
        selectStatement.close ();

        return;
    }

    //---------------------------------------------------------------------------------
    /**
     * Print the row count of each table.
     *
     * @throws  SQLException if the size of any table cannot be obtained.
     */
    private void printRowCounts () throws SQLException
    {
        System.out.println
        (
            decodeString ( 15223, 17745 )
        );

        for
        (
            final String table
            :    new String []
                 {
                     decodeString ( 15126, -14269 ),
                     decodeString ( 15197, 20400 ),
                     decodeString ( 15181, -15019 ),
                     decodeString ( 15225, 22612 )
                 }
        )
        {
            System.out.println
            (
                new StringBuilder ( decodeString ( 15190, 7656 ) )
                                          .append ( table       )
                       .append (    decodeString ( 15127,  1812 ) )
                .append ( DatabaseUtil.rowCount ( this.connection, table ) )
                .toString ()
            );
        }
    }

    //---------------------------------------------------------------------------------
    /**
     * Import the instrument data, beginning with the most primitive entries
     * and progressing up to more specific types.
     *
     * @throws Exception if there is an error in reading the data or
     *                         instantiating it into instrument objects
     */
    private void importInstrumentData () throws Exception
    {
        MultiStatus multiStatus = new MultiStatus
        (
            this.logger.getPluginId (), IStatus.OK,
            decodeString ( 15187, 11415 ), null
        );

        /*
         * Begin with loading all the icon images.
         */
        final Map<Integer, Image> standardIcons = this.readImages ();

        multiStatus.add
        (
            new Status
            (
                IStatus.INFO, this.logger.getPluginId (),
                String.format
                (
                    decodeString ( 15125, 21154 ), standardIcons.size ()
                )
            )
        );

        this.logger.log ( multiStatus );

        for
        (
            final Map.Entry<Integer, Image> entry
            : standardIcons.entrySet ()
        )
        {
            imageIds.put ( entry.getValue (), entry.getKey () );
        }

        /*
         * Continue with the categories.
         */
        multiStatus = new MultiStatus
        (
            this.logger.getPluginId (), IStatus.OK,
            decodeString ( 15174, 31451 ), null
        );

        Map<Integer, InstrumentCategory> baseInstruments = this
            .loadBaseInstruments ( standardIcons );

        /*
         * Register these in order to make fretted instruments that depend
         * on them.
         */
        for
        (
            final InstrumentCategory instrument
            : baseInstruments.values ()
        )
        {
            this.register ( instrument, false );

            multiStatus.add
            (
                new Status
                (
                    IStatus.INFO, this.logger.getPluginId (),
                    String.format
                    (
                        decodeString ( 15202, -13344 ), instrument
                    )
                )
            );
        }

        this.logger.log ( multiStatus );

        /*
         * Instantiate all fretted objects next.
         */
        multiStatus = new MultiStatus
        (
            this.logger.getPluginId (), IStatus.OK,
            decodeString ( 15228, -10519 ), null
        );

        Map<Integer, StringedInstrument> baseFrettedInstruments
            = this.loadInstruments ( standardIcons, baseInstruments );

        /*
         * Register the fretted instruments to make variants that depend on
         * them.
         */
        for
        (
            final StringedInstrument instrument
            : baseFrettedInstruments.values ()
        )
        {
            this.register ( instrument, false );

            multiStatus.add
            (
                new Status
                (
                    IStatus.INFO, this.logger.getPluginId (),
                    String.format
                    (
                        decodeString ( 15109, 2887 ), instrument
                    )
                )
            );
        }

        this.logger.log ( multiStatus );

        /*
         * Instantiate all variants next.
         */
        multiStatus = new MultiStatus
        (
            this.logger.getPluginId (), IStatus.OK,
            decodeString ( 15106, 1477 ), null
        );

        Map<Integer, InstrumentVariant> baseFrettedInstrumentAliases
            = this.loadStringedInstruments
              (
                  standardIcons, baseFrettedInstruments
              );

        for
        (
            final InstrumentVariant instrument
            : baseFrettedInstrumentAliases.values ()
        )
        {
            this.register ( instrument, false );

            multiStatus.add
            (
                new Status
                (
                    IStatus.INFO, this.logger.getPluginId (),
                    String.format
                    (
                        decodeString ( 15109, 2887 ), instrument
                    )
                )
            );
        }

        this.logger.log ( multiStatus );
    }

    //---------------------------------------------------------------------------------
    /**
     * Read the icon images from the instruments database.
     *
     * @return    a map from the image IDs to the images
     * @throws    SQLException if the images cannot be read
     */
    private Map<Integer, Image> readImages () throws SQLException
    {
        final Statement statement = this.connection.createStatement ();

        final ResultSet resultSet = statement.executeQuery
        (
            decodeString ( 15201, 15236 )
        );

        final Map<Integer, Image> iconMap = new HashMap<Integer, Image> ();

        while ( resultSet != null && resultSet.next () )
        {
            iconMap.put
            (
                resultSet.getInt
                (
                    decodeString ( 15170, -9715 )
                ),

                DatabaseUtil.readImage (
                    resultSet.getBinaryStream
                    (
                           decodeString ( 15128, -13221 )
                    )
                )
            );
        }

        statement.close ();

        return iconMap;
    }

    //---------------------------------------------------------------------------------
    /**
     * Retrieve the image to be used for the icon having the given ID.
     *
     * @param  id            the ID mapping to the icon to be returned
     * @param  iconMap       a map from image IDs to images
     * @param  customSource  whether the icon is obtained for a custom
     *                       instrument
     * @return  the icon image
     */
    private Image lookupImage
    (
        final int  id,
        final Map< Integer, Image > iconMap,
        final boolean  customSource
    )
    {
        /*
         * A custom instrument does not use the reserved standard IDs.
         */
        if ( customSource == true && id < DerbyInstrumentLibrary.MIN_ID )
            return null;

        return iconMap.get ( id );
    }

    //---------------------------------------------------------------------------------
    /**
     * Create all categories by reading the database.
     *
     * @param  iconLookup   the map that maps IDs to images
     * @return  the map from ID to category object
     * @throws  SQLException if there is an error in reading the database
     */
    private Map<Integer, InstrumentCategory> loadBaseInstruments
    (
        final Map<Integer, Image> iconLookup
    )
        throws SQLException
    {
        final Statement statement = this.connection.createStatement ();

        final ResultSet instrumentRows = statement.executeQuery
        (
            decodeString ( 15203, 32138 )
        );

        final Map<Integer, InstrumentCategory> instruments
            = new HashMap<Integer, InstrumentCategory> ();

        while ( instrumentRows != null && instrumentRows.next () )
        {
            final boolean isCustom = instrumentRows.getBoolean
            (
                decodeString ( 15229, -9835 )
            );
            final String instrumentName = instrumentRows.getString
            (
                decodeString ( 15133, -24869 )
            );

            instruments.put
            (
                instrumentRows.getInt
                (
                    decodeString ( 15170, -9715 )
                ),

                this.createCategory
                (
                    isCustom,

                    instrumentRows.getInt
                    (
                        decodeString ( 15170, -9715 )
                    ),

                    instrumentName,

                    this.lookupImage
                    (
                        instrumentRows.getInt
                        (
                            decodeString ( 15184, 15549 )
                        ),

                        iconLookup, isCustom
                    ),

                    DerbyInstrumentLibrary.categoryFor
                    (
                        instrumentName
                    ),
                    DerbyInstrumentLibrary.categoryCode ( instrumentName )
                )
            );
        }

        statement.close ();

        return instruments;
    }

    //---------------------------------------------------------------------------------
    /**
     * Determine the hard-coded category corresponding to the given instrument
     * name, which will be the other category if not otherwise recognized.
     *
     * @param  name  the specific instrument category name
     * @return  the corresponding category specifier
     */
    @Deprecated
    private static int [] categoryFor ( String name )
    {
        if
        (
            InstrumentsMessages.StandardInstrumentDefinitions_categoryBanjo
            .equalsIgnoreCase ( name )
        )
        {
            return InstrumentCategory.BANJO;
        }

        if
        (
            InstrumentsMessages.StandardInstrumentDefinitions_categoryBouzouki
            .equalsIgnoreCase ( name )
        )
        {
            return InstrumentCategory.BOUZOUKI;
        }

        if
        (
            InstrumentsMessages.StandardInstrumentDefinitions_categoryMandolin
            .equalsIgnoreCase ( name )
        )
        {
            return InstrumentCategory.MANDOLIN;
        }

        if
        (
            InstrumentsMessages.StandardInstrumentDefinitions_categoryUkulele
            .equalsIgnoreCase ( name )
        )
        {
            return InstrumentCategory.UKULELE;
        }

        return InstrumentCategory.OTHER;
    }

    //---------------------------------------------------------------------------------
    /**
     * Determine the code of the hard-coded category corresponding to the
     * given instrument name.
     *
     * @param  name  the specific instrument category name
     * @return  the corresponding category code
     */
    private static int categoryCode ( String name )
    {
        return app.instruments.StringTuning.computeNotesPerOctave ( DerbyInstrumentLibrary.categoryFor ( name ) );
    }

    //---------------------------------------------------------------------------------
    /**
     * Load all fretted instruments from the database, reading from the given
     * dependency maps.
     *
     * @param  iconLookup   maps icon ids to images
     * @param  categories   maps ids to category objects
     *
     * @return  the map of ids to fretted instruments
     * @throws  SQLException if there is a failure in reading the database
     */
    private Map<Integer, StringedInstrument> loadInstruments
    (
        final Map<Integer, Image> iconLookup,
        final Map<Integer, InstrumentCategory> categories
    )
        throws SQLException
    {
        final Statement statement = this.connection.createStatement ();

        final ResultSet resultSet = statement.executeQuery
        (
            decodeString ( 15217, 15444 )
        );

        Map<Integer, StringedInstrument> fretted
            = new HashMap<Integer, StringedInstrument> ();

        while ( resultSet != null && resultSet.next () )
        {
            final boolean isCustom = resultSet.getBoolean
            (
                decodeString ( 15183, -18011 )
            );

            fretted.put
            (
                resultSet.getInt
                (
                    decodeString ( 15200, -9364 )
                ),

                this.createFretted
                (
                    isCustom,

                    resultSet.getInt
                    (
                        decodeString ( 15170, -9715 )
                    ),


                    resultSet.getString
                    (
                        decodeString ( 15218, 32595 )
                    ),

                    resultSet.getInt
                    (
                        decodeString ( 15182, 20691 )
                    ),

                    categories.get
                    (
                        resultSet.getInt
                        (
                            decodeString ( 15204, -20489 )
                        )
                    ),

                    this.lookupImage
                    (
                        resultSet.getInt
                        (
                            decodeString ( 15191, -16875 )
                        ),

                        iconLookup,

                        isCustom
                    )
                )
            );
        }

        statement.close ();

        return fretted;
    }

    //---------------------------------------------------------------------------------
    /**
     * Load all variants from the database.
     *
     * @param   iconLookup    maps icon ids to images
     * @param   variantLookup maps ids to the base instruments of the variants
     * @return  the map of ids to variants
     * @throws  SQLException if there is a failure in reading the database
     */
    private Map<Integer, InstrumentVariant>
    loadStringedInstruments
    (
        final Map<Integer, Image> iconLookup,
        final Map<Integer, StringedInstrument> variantLookup
    )
        throws SQLException
    {
        final Statement statement = this.connection.createStatement ();

        final ResultSet resultSet = statement.executeQuery
        (
            decodeString ( 15173, -6599 )
        );

        final Map<Integer, InstrumentVariant> variants = new HashMap<> ();

        while ( resultSet != null && resultSet.next () )
        {
            StringTuning [] stringDescriptions =
                StringTuning.parse
                (
                    resultSet.getString
                    (
                        decodeString ( 15188, 1499 )
                    )
                );

            final boolean isCustom = resultSet.getBoolean
            (
                decodeString ( 15229, -9835 )
            );

            final InstrumentVariant instrument
                = this.createStringed
                  (
                      isCustom,

                      resultSet.getInt
                      (
                          decodeString ( 15170, -9715 )
                      ),

                      resultSet.getString
                      (
                          decodeString ( 15133, -24869 )
                      ),

                      variantLookup.get
                      (
                          resultSet.getInt
                          (
                              decodeString ( 15110, -11283 )
                          )
                      ),

                      this.lookupImage
                      (
                          resultSet.getInt
                          (
                              decodeString ( 15184, 15549 )
                          ),

                          iconLookup,

                          isCustom
                      ),

                      stringDescriptions
                  );

            variants.put
            (
                resultSet.getInt
                (
                    decodeString ( 15170, -9715 )
                ),

                instrument
            );
        }

        statement.close ();

        return variants;
    }

    //---------------------------------------------------------------------------------
    /**
     * Determine the next key value for a database table: one above the
     * current maximum, but at least {@link #MIN_ID}.
     *
     * @param  tableName  the identifier of the table
     * @return  the next ID, or -1 if the query returned no row
     * @throws  SQLException if there is a problem in execution
     */
    private int nextIdFor
    (
        final String tableName
    )
        throws SQLException
    {
        int nextId = -1;

        final Statement statement = this.connection.createStatement ();

        final ResultSet result
            = statement.executeQuery
              (
                  new StringBuilder
                  (
                      decodeString ( 15168, -8959 )
                  )
                  .append ( tableName ).toString ()
              );

        if ( result != null && result.next () )
        {
            /*
             * IDs below MIN_ID are reserved for standard content.
             */
            nextId = Math.max
            (
                MIN_ID, result.getInt ( 1 ) + 1
            );
        }

        statement.close ();

        return nextId;
    }

    //---------------------------------------------------------------------------------
    /**
     * Store the given icon image unless it is already stored.
     *
     * @param  image  the icon image
     * @return  the ID of the image, or 0 if there is no image
     * @throws  SQLException if the image cannot be stored
     */
    private int storeImage ( final Image image )
        throws SQLException
    {
        if ( image == null )
            return 0;

        /*
         * Insert entry for the icon, first obtaining appropriate ID for it.
         */
        int imageId = -1;

        if ( image != null && ! imageIds.containsKey ( image ) )
        {
            imageId = this.nextIdFor
            (
                decodeString ( 15126, -14269 )
            );

            if (imageId != -1)
            {
                final PreparedStatement statement
                    = this.connection.prepareStatement
                      (
                           decodeString ( 15199, 26684 )
                      );

                statement.setInt ( 1, imageId );

                final byte [] encodedBytes = ImageCodec
                    .encode ( image, SWT.IMAGE_PNG );

                statement.setBinaryStream
                (
                    2, new ByteArrayInputStream ( encodedBytes ), encodedBytes.length
                );

                statement.executeUpdate ();

                this.connection.commit ();
                statement.close ();

                imageIds.put ( image, imageId );
            }
        }

        return imageIds.get ( image );
    }

    //---------------------------------------------------------------------------------
    /**
     * Insert a row for a simple instrument.
     *
     * @param  instrumentId   the ID of the instrument
     * @param  instrumentName the specific name of the instrument
     * @param  nonStandard    whether the instrument is non-standard
     * @param   image    the instrument icon
     * @throws  SQLException if there is a problem inserting the data
     */
    private void insertRow
    (
        final int instrumentId,
        final String instrumentName,
        final boolean nonStandard,
        final Image image
    )
        throws SQLException
    {
        int iconId = this.storeImage ( image );

        /*
         * Now insert entry for actual instrument.
         */
        final PreparedStatement statement = this.connection.prepareStatement
        (
            decodeString ( 15193, -27193 )
        );

        statement.setInt    ( 1, instrumentId   );
        statement.setString ( 2, instrumentName );
        statement.setBoolean( 3, nonStandard    );
        statement.setInt    ( 4, iconId         );

        statement.executeUpdate ();

        this.connection.commit ();
        statement.close ();
    }

    //---------------------------------------------------------------------------------
    /**
     * Insert the given custom instrument into the database.
     *
     * @param  simpleInstrument  the custom simple instrument object
     * @throws  SQLException if there is an error in storing the instrument
     */
    @Override
    protected void insertSimple
    (
        final SimpleInstrument simpleInstrument
    )
        throws SQLException
    {
        final int instrumentId
            = this.nextIdFor
              (
                  decodeString ( 15107, -21941 )
              );

        insertRow
        (
            instrumentId, simpleInstrument.getName (),
            true,
            simpleInstrument.getIcon ()
        );

        ( (Persistable) simpleInstrument ).setId ( instrumentId );
    }

    //---------------------------------------------------------------------------------
    /**
     * Insert an instrument having frets with the given parameters in the
     * database.
     *
     * @param   instrumentId    the ID of the instrument
     * @param   instrumentName  the instrument name
     * @param   nonStandard     whether the instrument is non-standard
     * @param   image           the instrument icon
     * @param   numberOfFrets   the fret count of the instrument
     * @param   categoryId      the ID of the category
     * @throws  SQLException if the instrument cannot be inserted
     */
    private void insertFrettedRow
    (
        final int instrumentId,
        final String instrumentName,
        final boolean nonStandard,
        final Image image,
        final int numberOfFrets,
        final int categoryId
    )
        throws SQLException
    {
        int imageId = this.storeImage ( image );


        /*
         * Now insert entry for actual instrument.
         */
        final PreparedStatement statement = this.connection.prepareStatement
        (
            decodeString ( 15196, 15550 )
        );

        statement.setInt    ( 1, instrumentId   );
        statement.setString ( 2, instrumentName );
        statement.setBoolean( 3, nonStandard    );
        statement.setInt    ( 4, imageId        );
        statement.setInt    ( 5, numberOfFrets  );
        statement.setInt    ( 6, categoryId     );

        statement.executeUpdate ();

        this.connection.commit ();
        statement.close ();
    }

    //---------------------------------------------------------------------------------
    /**
     * Insert the given fretted instrument into the database.
     *
     * @param  instrument  the custom fretted object
     * @throws  SQLException if there is an error in storing the instrument
     */
    @Override
    protected void insertFretted
    (
        final FrettedInstrument instrument
    )
        throws SQLException
    {
        final int instrumentId
            = this.nextIdFor
              (
                  decodeString ( 15213, -10009 )
              );

        this.insertFrettedRow
        (
            instrumentId, instrument.getName (), true,
            instrument.getIcon (),
            instrument.getFretCount (),
            instrument.getCategory ().getId ()
        );

        ( (Persistable) instrument ).setId ( instrumentId );
    }

    //---------------------------------------------------------------------------------
    /**
     * Insert a row for an instrument having strings.
     *
     * @param   instrumentId    the ID of the instrument
     * @param   instrumentName  the specific name of the instrument
     * @param   nonStandard     whether the instrument is non-standard
     * @param   image           the instrument icon
     * @param   stringNotes     contains the string notes and modifiers
     * @param   categoryId      the ID of the category
     * @throws  SQLException if there is an error inserting the row
     */
    private void insertStringedRow
    (
        final int instrumentId,
        final String instrumentName,
        final boolean nonStandard,
        final Image image,
        final StringTuning [] stringNotes,
        final int categoryId
    )
        throws SQLException
    {
        int imageId = this.storeImage ( image );

        /*
         * Now insert entry for actual instrument.
         */
        final PreparedStatement statement = this.connection.prepareStatement
        (
            decodeString ( 15205, -22614 )
        );

        statement.setInt     ( 1, instrumentId );
        statement.setString  ( 2, instrumentName );
        statement.setBoolean ( 3, nonStandard );
        statement.setInt     ( 4, imageId );

        statement.setString  ( 5, StringTuning.format ( stringNotes ) );
        statement.setInt     ( 6, categoryId );

        statement.executeUpdate ();

        this.connection.commit ();
        statement.close ();
    }

    //---------------------------------------------------------------------------------
    /**
     * Insert the given instrument into the library, providing the new
     * instance an ID.
     *
     * @param   instrument  the custom instrument with strings
     * @throws  SQLException if there is a database failure
     */
    @Override
    protected void insertStringed
    (
        final TunedInstrument instrument
    )
        throws SQLException
    {
        int instrumentId
            = this.nextIdFor
              (
                  decodeString ( 15135, -17480 )
              );

        final List<StringTuning> stringTunings
            = instrument.getTunings ();

        this.insertStringedRow
        (
            instrumentId,
            instrument.getName (),
            true,
            instrument.getIcon (),
            stringTunings.toArray
            (
                new StringTuning [ stringTunings.size () ]
            ),
            instrument.getCategory ().getId ()
        );

        ( (Persistable) instrument ).setId ( instrumentId );
    }

    //---------------------------------------------------------------------------------
    /**
     * Remove the given simple instrument from the database.
     *
     * @param   instrument  the instrument description
     * @throws  SQLException if the instrument could not be deleted
     */
    @Override
    protected void deleteSimple
    (
        final SimpleInstrument instrument
    )
        throws SQLException
    {
        this.executeForId
        (
            decodeString ( 15172, 22957 ), instrument.getId ()
        );
    }

    //---------------------------------------------------------------------------------
    /**
     * Remove the given fretted instrument from the database.
     *
     * @param   instrument  the instrument description
     * @throws  SQLException if deletion from the database fails
     */
    @Override
    protected void deleteFretted
    (
        final FrettedInstrument instrument
    )
        throws SQLException
    {
        this.executeForId
        (
            decodeString ( 15227, -12499 ), instrument.getId ()
        );
    }

    //---------------------------------------------------------------------------------
    /**
     * Remove the given instrument with strings from the database.
     *
     * @param   instrument  the instrument description
     * @throws  SQLException if deletion from the database fails
     */
    @Override
    protected void deleteStringed
    (
        final TunedInstrument instrument
    )
        throws SQLException
    {
        this.executeForId
        (
            decodeString ( 15171, -32494 ), instrument.getId ()
        );
    }

    //---------------------------------------------------------------------------------
    /**
     * Execute the given statement for the instrument ID and commit.
     *
     * @param  preparedStatement  the PreparedStatement declaration
     * @param  instrumentId  the ID of the instrument
     * @throws  SQLException if there was a problem executing the statement
     */
    private void executeForId
    (
        final String preparedStatement,
        final int instrumentId
    )
        throws SQLException
    {
        final PreparedStatement statement
            = this.connection.prepareStatement ( preparedStatement );

        statement.setInt ( 1, instrumentId );
        statement.executeUpdate ();

        this.connection.commit ();

        statement.close ();
    }

    //---------------------------------------------------------------------------------
    /**
     * Update the name of the given custom instrument.
     *
     * @param   instrument  the non-standard instrument
     * @param   name        the new name
     * @return  whether exactly one row was updated
     * @throws  SQLException if the table cannot be updated
     */
    @Override
    protected boolean updateName
    (
        final TunedInstrument instrument,
        final String name
    )
        throws SQLException
    {
        final PreparedStatement statement
            = connection.prepareStatement
              (
                  decodeString ( 15221, 3447 )
              );

        statement.setString  ( 1, name  );

        final boolean assumeLocking
            = DerbyInstrumentLibrary.isLockingFallback ();

        statement.setInt  ( 2, instrument.getId () );

        final int rowsUpdated = statement.executeUpdate ();

        logger.log
        (
            new Status
            (
                IStatus.OK, logger.getPluginId (),
                String.format
                (
                    decodeString ( 15176, 9161 ), name,
                    instrument.getId (), rowsUpdated
                )
            )
        );

        connection.commit ();
        statement.close ();

        if ( rowsUpdated == 1 )
            return true;

        if ( InstrumentsPlugin.getStopCount () != 0 )
            return false;

        DerbyInstrumentLibrary.setLockingFallback ( ! assumeLocking );

        return false;
    }

    //---------------------------------------------------------------------------------
    /**
     * Update the tuning of the given non-standard instrument.
     *
     * @param    instrument  the instrument associated with the tuning
     * @param    strings     the string descriptions
     * @return   whether exactly one row was updated
     * @throws   SQLException if the table cannot be updated
     */
    @Override
    protected boolean updateTuning
    (
        final TunedInstrument instrument,
        final List strings
    )
        throws SQLException
    {
        final boolean assumeLocking
            = DerbyInstrumentLibrary.isLockingFallback ();

        final PreparedStatement statement
            = this.connection.prepareStatement
              (
                  decodeString ( 15123, -31089 )
              );

        statement.setString ( 1, StringTuning.format ( strings ) );
        statement.setInt    ( 2, instrument.getId () );

        final int rowsUpdated = statement.executeUpdate ();

        logger.log
        (
            new Status
            (
                IStatus.OK, logger.getPluginId (),
                String.format
                (
                    decodeString ( 15177, -26534 ), strings,
                    instrument.getId (), rowsUpdated
                )
            )
        );

        this.connection.commit ();

        statement.close ();

        if ( rowsUpdated == 1 )
            return true;

        if ( ! assumeLocking )
        {
            int guard = InstrumentsPlugin.getStopCount ();

            InstrumentsPlugin.setStopCount ( ++guard );
        }

        return false;
    }

    //---------------------------------------------------------------------------------
    /**
     * Log the given information message.
     *
     * @param  message  the message to log
     */
    private void logInfo ( String message )
    {
        Log.write
        (
            this,

            decodeString ( 15231, 32554 ),

            message
        );
    }

    //---------------------------------------------------------------------------------
    /**
     * Retrieve the identifier for the Derby library.
     *
     * @return  the library identifier
     */
    @Override
    public int getIdentifier ()
    {
        return app.instruments.PluginRegistry.INSTRUMENT_LIBRARY;
    }

    //---------------------------------------------------------------------------------
    /**
     * Obtain the name for this instrument library.
     *
     * @return  the name
     */
    @Override
    public String getFullName ()
    {
        return InstrumentsMessages.DerbyInstrumentLibrary_instrumentLibraryFullName;
    }

    //---------------------------------------------------------------------------------
    /**
     * @return  null, the library has no category
     */
    @Override
    public InstrumentCategory getCategory ()
    {
        return null;
    }

    //---------------------------------------------------------------------------------
    /**
     * @return  null, the library has no type
     */
    @Override
    public LibraryType getInstrumentType ()
    {
        return null;
    }

    //---------------------------------------------------------------------------------
    /**
     * @return  null, the library has no icon
     */
    @Override
    public Image getIcon ()
    {
        return null;
    }

    //---------------------------------------------------------------------------------
    /**
     * @return  0
     */
    @Override
    public int getSortOrder ()
    {
        return 0;
    }

    //---------------------------------------------------------------------------------
    /**
     * Get a fresh list containing all instruments within the library.
     *
     * @return  a list that may be iterated over for all instruments.
     */
    @Override
    public List getAllInstruments ()
    {
        return new ArrayList<> ( loadedInstruments () );
    }

    /**
     * Set the locking fallback flag.
     *
     * @param  fallback  the new value of the flag
     */
    public static void setLockingFallback ( boolean fallback )
    {
        lockingFallback = fallback;
    }

    /**
     * Get the locking fallback flag.
     *
     * @return  the flag
     */
    public static boolean isLockingFallback ()
    {
        return lockingFallback;
    }

    /**
     * Get the negation of the locking fallback flag.
     *
     * @return  whether the locking fallback flag is clear
     * @see     #isLockingFallback()
     */
    public static boolean isLockingAvailable ()
    {
        return ! isLockingFallback ();
    }

// STRINGS ---------------------------------------------------------------------------

	private static final String decodeString(int v, int k)
	{
		// Index into the string tables.
		v = (v ^ 15191) & 65535;

		// Decode once, then use the cached result.
		if ( decodedStrings [ v ] == null )
		{
			char [] decode = encodedStrings [ v ].toCharArray();

			int i, tailKey;

			// Seed selected by the first character.
			switch(decode[0]&0xFF) {
			case 0: tailKey = 94; break;
			case 1: tailKey = 32; break;
			case 2: tailKey = 111; break;
			case 3: tailKey = 155; break;
			case 4: tailKey = 15; break;
			case 5: tailKey = 44; break;
			case 6: tailKey = 75; break;
			case 7: tailKey = 173; break;
			case 8: tailKey = 143; break;
			case 9: tailKey = 147; break;
			case 10: tailKey = 14; break;
			case 11: tailKey = 93; break;
			case 12: tailKey = 245; break;
			case 13: tailKey = 219; break;
			case 14: tailKey = 235; break;
			case 15: tailKey = 112; break;
			case 16: tailKey = 150; break;
			case 17: tailKey = 48; break;
			case 18: tailKey = 12; break;
			case 19: tailKey = 73; break;
			case 20: tailKey = 223; break;
			case 21: tailKey = 240; break;
			case 22: tailKey = 148; break;
			case 23: tailKey = 228; break;
			case 24: tailKey = 80; break;
			case 25: tailKey = 101; break;
			case 26: tailKey = 65; break;
			case 27: tailKey = 104; break;
			case 28: tailKey = 184; break;
			case 29: tailKey = 22; break;
			case 30: tailKey = 0; break;
			case 31: tailKey = 156; break;
			case 32: tailKey = 151; break;
			case 33: tailKey = 114; break;
			case 34: tailKey = 82; break;
			case 35: tailKey = 49; break;
			case 36: tailKey = 67; break;
			case 37: tailKey = 169; break;
			case 38: tailKey = 51; break;
			case 39: tailKey = 1; break;
			case 40: tailKey = 230; break;
			case 41: tailKey = 102; break;
			case 42: tailKey = 154; break;
			case 43: tailKey = 3; break;
			case 44: tailKey = 25; break;
			case 45: tailKey = 96; break;
			case 46: tailKey = 152; break;
			case 47: tailKey = 159; break;
			case 48: tailKey = 13; break;
			case 49: tailKey = 195; break;
			case 50: tailKey = 187; break;
			case 51: tailKey = 206; break;
			case 52: tailKey = 204; break;
			case 53: tailKey = 249; break;
			case 54: tailKey = 225; break;
			case 55: tailKey = 124; break;
			case 56: tailKey = 178; break;
			case 57: tailKey = 182; break;
			case 58: tailKey = 149; break;
			case 59: tailKey = 233; break;
			case 60: tailKey = 181; break;
			case 61: tailKey = 153; break;
			case 62: tailKey = 179; break;
			case 63: tailKey = 196; break;
			case 64: tailKey = 86; break;
			case 65: tailKey = 8; break;
			case 66: tailKey = 34; break;
			case 67: tailKey = 210; break;
			case 68: tailKey = 136; break;
			case 69: tailKey = 31; break;
			case 70: tailKey = 70; break;
			case 71: tailKey = 212; break;
			case 72: tailKey = 161; break;
			case 73: tailKey = 237; break;
			case 74: tailKey = 205; break;
			case 75: tailKey = 79; break;
			case 76: tailKey = 21; break;
			case 77: tailKey = 17; break;
			case 78: tailKey = 183; break;
			case 79: tailKey = 89; break;
			case 80: tailKey = 202; break;
			case 81: tailKey = 170; break;
			case 82: tailKey = 59; break;
			case 83: tailKey = 134; break;
			case 84: tailKey = 190; break;
			case 85: tailKey = 174; break;
			case 86: tailKey = 64; break;
			case 87: tailKey = 74; break;
			case 88: tailKey = 232; break;
			case 89: tailKey = 168; break;
			case 90: tailKey = 165; break;
			case 91: tailKey = 46; break;
			case 92: tailKey = 108; break;
			case 93: tailKey = 160; break;
			case 94: tailKey = 98; break;
			case 95: tailKey = 188; break;
			case 96: tailKey = 158; break;
			case 97: tailKey = 115; break;
			case 98: tailKey = 30; break;
			case 99: tailKey = 140; break;
			case 100: tailKey = 72; break;
			case 101: tailKey = 90; break;
			case 102: tailKey = 238; break;
			case 103: tailKey = 176; break;
			case 104: tailKey = 35; break;
			case 105: tailKey = 123; break;
			case 106: tailKey = 10; break;
			case 107: tailKey = 234; break;
			case 108: tailKey = 105; break;
			case 109: tailKey = 189; break;
			case 110: tailKey = 97; break;
			case 111: tailKey = 43; break;
			case 112: tailKey = 50; break;
			case 113: tailKey = 162; break;
			case 114: tailKey = 129; break;
			case 115: tailKey = 163; break;
			case 116: tailKey = 107; break;
			case 117: tailKey = 57; break;
			case 118: tailKey = 37; break;
			case 119: tailKey = 78; break;
			case 120: tailKey = 222; break;
			case 121: tailKey = 47; break;
			case 122: tailKey = 58; break;
			case 123: tailKey = 109; break;
			case 124: tailKey = 185; break;
			case 125: tailKey = 197; break;
			case 126: tailKey = 224; break;
			case 127: tailKey = 54; break;
			case 128: tailKey = 128; break;
			case 129: tailKey = 175; break;
			case 130: tailKey = 215; break;
			case 131: tailKey = 19; break;
			case 132: tailKey = 18; break;
			case 133: tailKey = 217; break;
			case 134: tailKey = 103; break;
			case 135: tailKey = 213; break;
			case 136: tailKey = 208; break;
			case 137: tailKey = 68; break;
			case 138: tailKey = 23; break;
			case 139: tailKey = 55; break;
			case 140: tailKey = 135; break;
			case 141: tailKey = 137; break;
			case 142: tailKey = 110; break;
			case 143: tailKey = 248; break;
			case 144: tailKey = 119; break;
			case 145: tailKey = 157; break;
			case 146: tailKey = 192; break;
			case 147: tailKey = 29; break;
			case 148: tailKey = 239; break;
			case 149: tailKey = 209; break;
			case 150: tailKey = 121; break;
			case 151: tailKey = 221; break;
			case 152: tailKey = 254; break;
			case 153: tailKey = 247; break;
			case 154: tailKey = 144; break;
			case 155: tailKey = 113; break;
			case 156: tailKey = 145; break;
			case 157: tailKey = 241; break;
			case 158: tailKey = 33; break;
			case 159: tailKey = 88; break;
			case 160: tailKey = 216; break;
			case 161: tailKey = 255; break;
			case 162: tailKey = 218; break;
			case 163: tailKey = 95; break;
			case 164: tailKey = 63; break;
			case 165: tailKey = 106; break;
			case 166: tailKey = 180; break;
			case 167: tailKey = 133; break;
			case 168: tailKey = 126; break;
			case 169: tailKey = 36; break;
			case 170: tailKey = 130; break;
			case 171: tailKey = 84; break;
			case 172: tailKey = 26; break;
			case 173: tailKey = 252; break;
			case 174: tailKey = 76; break;
			case 175: tailKey = 91; break;
			case 176: tailKey = 5; break;
			case 177: tailKey = 167; break;
			case 178: tailKey = 177; break;
			case 179: tailKey = 69; break;
			case 180: tailKey = 191; break;
			case 181: tailKey = 117; break;
			case 182: tailKey = 56; break;
			case 183: tailKey = 52; break;
			case 184: tailKey = 138; break;
			case 185: tailKey = 227; break;
			case 186: tailKey = 61; break;
			case 187: tailKey = 199; break;
			case 188: tailKey = 171; break;
			case 189: tailKey = 211; break;
			case 190: tailKey = 4; break;
			case 191: tailKey = 203; break;
			case 192: tailKey = 77; break;
			case 193: tailKey = 164; break;
			case 194: tailKey = 172; break;
			case 195: tailKey = 194; break;
			case 196: tailKey = 60; break;
			case 197: tailKey = 53; break;
			case 198: tailKey = 250; break;
			case 199: tailKey = 118; break;
			case 200: tailKey = 92; break;
			case 201: tailKey = 87; break;
			case 202: tailKey = 246; break;
			case 203: tailKey = 11; break;
			case 204: tailKey = 100; break;
			case 205: tailKey = 226; break;
			case 206: tailKey = 66; break;
			case 207: tailKey = 9; break;
			case 208: tailKey = 220; break;
			case 209: tailKey = 38; break;
			case 210: tailKey = 99; break;
			case 211: tailKey = 71; break;
			case 212: tailKey = 45; break;
			case 213: tailKey = 243; break;
			case 214: tailKey = 85; break;
			case 215: tailKey = 139; break;
			case 216: tailKey = 132; break;
			case 217: tailKey = 186; break;
			case 218: tailKey = 116; break;
			case 219: tailKey = 251; break;
			case 220: tailKey = 42; break;
			case 221: tailKey = 142; break;
			case 222: tailKey = 244; break;
			case 223: tailKey = 6; break;
			case 224: tailKey = 141; break;
			case 225: tailKey = 2; break;
			case 226: tailKey = 81; break;
			case 227: tailKey = 122; break;
			case 228: tailKey = 236; break;
			case 229: tailKey = 242; break;
			case 230: tailKey = 214; break;
			case 231: tailKey = 41; break;
			case 232: tailKey = 201; break;
			case 233: tailKey = 125; break;
			case 234: tailKey = 231; break;
			case 235: tailKey = 207; break;
			case 236: tailKey = 40; break;
			case 237: tailKey = 198; break;
			case 238: tailKey = 7; break;
			case 239: tailKey = 229; break;
			case 240: tailKey = 28; break;
			case 241: tailKey = 120; break;
			case 242: tailKey = 193; break;
			case 243: tailKey = 131; break;
			case 244: tailKey = 166; break;
			case 245: tailKey = 27; break;
			case 246: tailKey = 62; break;
			case 247: tailKey = 253; break;
			case 248: tailKey = 39; break;
			case 249: tailKey = 16; break;
			case 250: tailKey = 200; break;
			case 251: tailKey = 24; break;
			case 252: tailKey = 20; break;
			case 253: tailKey = 146; break;
			case 254: tailKey = 83; break;
			default: tailKey = 127; break;
			}

			// Key for even positions from the low byte of k.
			int evenKey = (k & 0xFF) - tailKey;
			if ( evenKey < 0 ) evenKey += 256;

			// Key for odd positions from the high byte of k.
			int oddKey = ((k & 0xFFFF) >>> 8) - tailKey;
			if ( oddKey < 0 ) oddKey += 256;

			for(i=0;i<decode.length;i++) {
				if ( i % 2 == 0 ) {
					decode[i] = (char) (decode[i] ^ evenKey);
					evenKey = (((evenKey>>>3)|(evenKey<<5)) ^ decode[i]) & 0xFF;
				} else {
					decode[i] = (char) (decode[i] ^ oddKey);
					oddKey = (((oddKey>>>3)|(oddKey<<5)) ^ decode[i]) & 0xFF;
				}
			}

			// Cache decoding result.
			decodedStrings [ v ] = new String(decode).intern();
		}

		return decodedStrings [ v ];
	}

}
