package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Thread that periodically sends an ASMP request to the device of a session
 * and tells the session when the connection is lost
 */
class SessionHeartbeatTask extends ThreadContinuous {
    ////////////////////////////////////////////////////////////////////////////
    //class data
    private static final String[] strings = {
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars(""))
    };
    ////////////////////////////////////////////////////////////////////////////
    //instance data
    /** the session who calls this thread and who is to be told if the
     *  host is not responding */
    final ThreadAsmpSession session;
    ////////////////////////////////////////////////////////////////////////////
    //constructors

    /**
     * Creates a new instance of SessionHeartbeatTask
     * @param session the session that sends the requests and is told when
     * the connection is lost.
     */
    SessionHeartbeatTask(final ThreadAsmpSession session) {
        super(60 * 1000L);
        this.session = session;
    }//end constructor
    ////////////////////////////////////////////////////////////////////////////
    //Runnable methods

    /**
     * Heartbeat task
     */
    protected void performTask() {
        try {
            try {
                //create the parameters stream of the new ASMP command
                final ByteArrayOutputStream asmpParamOut = new ByteArrayOutputStream();
                final DataOutputStream paramOut = new DataOutputStream(asmpParamOut);


                //write parameter type 1 with a two byte value
                paramOut.writeByte(1);
                paramOut.writeShort(2);
                paramOut.writeShort(60);

                //write parameter type 2 with a two byte value
                paramOut.writeByte(2);
                paramOut.writeShort(2);
                paramOut.writeShort(120);

                //write the terminating tag to signify the end of the array of
                //command parameters
                paramOut.writeByte(255);

                //create the ASMP command argument
                final byte[] data = asmpParamOut.toByteArray();

                //create the asmp request (command 38)
                final AsmpRequest request = new AsmpRequest(data, 38, session.session);

                Trace.logFine(strings[9], strings[22]);

                //send the request
                int responseCode = session.sendCommand(request, session.getIntProperty(strings[23], strings[3]));

            	//verify the responseCode
            	if( responseCode != 0 ){
                    Trace.logError(strings[15], strings[17]);
            		session.notifyObserverConnectionLost(ThreadAsmpSession.resources.getString(strings[13]));
            		return;
            	}

                //get the parameters streams from the request
                final byte[] responseParams = request.getData();

                //verify the response parameters
                if (responseParams == null) {
                    Trace.logError(strings[24], strings[12]);
                    session.notifyObserverConnectionLost(ThreadAsmpSession.resources.getString(strings[1]));
                    return;
                }//end if

                //create streams so that the response parameters can be parsed
                final ByteArrayInputStream asmpParamsIn = new ByteArrayInputStream(responseParams);
                final DataInputStream in = new DataInputStream(asmpParamsIn);

                //a var for holding parameter value
                int pRv = 4097;

                //parse the parameters up to the terminating tag
                for (int type = in.readUnsignedByte(); type != 255; type = in.readUnsignedByte()) {
                    switch (type) {
                        case 1:
                            //length
                            in.readUnsignedShort();
                            //value
                            pRv = in.readUnsignedShort();
                            break;
                        default:
                            //throw away type
                            int length = in.readUnsignedShort();
                            byte[] dud = new byte[length];
                            in.readFully(dud);
                    }//end switch
                }//end for

                //extended status
                Trace.logFine(strings[7], strings[4] + pRv);

                //do response switch
                switch (pRv) {
                    case 0:
                        Trace.logFine(strings[20], strings[14]);
                        return;
                    case 256:
                        Trace.logFine(strings[18], strings[19]);
                        return;
                    default:
                        //unknown error
                        Trace.logError(strings[0], strings[10]);
                        session.notifyObserverConnectionLost(ThreadAsmpSession.resources.getString(strings[8]));
                }//end switch

                return;
            } catch (IOException e) {
                //the request could not be built or the response could not be read
                Trace.logError(strings[2], strings[16]);
                session.notifyObserverConnectionLost(ThreadAsmpSession.resources.getString(strings[5]));
            }//end try catch
        } catch (ExceptionRequestFailed e) {
            Trace.logError(strings[11], strings[21] + e.getMessage());
            session.notifyObserverConnectionLost(ThreadAsmpSession.resources.getString(strings[6]));
            return;
        }//end try catch
    }//end run

    private static char[] toScrambledChars(String s) {
        char[] ac = s.toCharArray();

        if(ac.length < 2) {
            ac[0] ^= 0xf;
        }
        return ac; 
    }

    private static String unscrambleString(char[] ac) {
       for (int i = 0, n = ac.length; i < n; i++) {
           switch (i % 5) {
           case 0: ac[i] ^= 0x68; break;
           case 1: ac[i] ^= 0x6; break;
           case 2: ac[i] ^= 0x4e; break;
           case 3: ac[i] ^= 0x6; break;
           default: ac[i] ^= 0xf;
           }
       }
       return new String(ac).intern();
    }
}//end SessionHeartbeatTask
