/*
 * Bridges Android speech recognition to a Unity GameObject, whose name is given to the
 * constructor, by turning recognizer callbacks into Unity messages. The expected order is
 * openSession, which asks for microphone permission through CalravexPlayer, then startRecording
 * and stopRecording any number of times, then closeSession. The permission callback sets m_isReady
 * and reports ON_SESSION_OPENED, and recording only starts once that flag is true. Calls on the
 * platform recognizer are always posted to the UI thread.
 */
package com.calravex;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

public class SpeechRecognizer
        implements
        RecognitionListener,
        CalravexPlayer.PermissionRequestDelegate
{

    // Constants representing events that will be sent to Unity 
    static final int ON_SESSION_OPENED  = 1;
    static final int ON_BEGIN           = 2;
    static final int ON_END             = 3;
    static final int ON_ERROR           = 4;
    static final int ON_PARTIAL_RESULT  = 5;
    static final int ON_RESULT          = 6;

    boolean m_isRecording = false;
    /**
     * Name of the Unity GameObject that receives every event message.
     */
    String  m_delegate;
    String  m_language;

    android.speech.SpeechRecognizer m_recognizer;

    boolean m_permissionPending = false;
    boolean m_isReady = false;
    boolean m_initted = false;

    /**
     * Request code used by CalravexPlayer.onRequestPermissionsResult to route the microphone
     * result back to this object.
     */
    static final int    PERMISSION_REQUEST = 578;

    public SpeechRecognizer( String go ) {
        m_delegate = go;

        final SpeechRecognizer listener = this;

        // The platform recognizer is created on the UI thread, so m_recognizer stays null until
        // this runnable runs, and CalravexPlayer.Instance must already be set.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                m_recognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(CalravexPlayer.Instance);
                m_recognizer.setRecognitionListener(listener);
            }
        } );
    }

    public void onRequestPermissionResult(boolean granted)
    {
        // Runs at once when the permission is already held, or later from the activity's result. A
        // denial leaves m_isReady false, so startRecording does nothing; Unity receives "11" when
        // granted and "10" when denied.
        m_permissionPending = false;
        m_isReady = granted;
        sendMessage(ON_SESSION_OPENED, granted ? "1" : "0");
    }

    /***********************************************************************
     * Implement android.speech.RecognitionListener interface
    ***********************************************************************/
    @Override
    public void onResults(Bundle results)
    {
        m_isRecording = false;
        // Sends only the first candidate, matching the single result requested in startRecording.
        sendMessage( ON_RESULT, results.getStringArrayList( android.speech.SpeechRecognizer.RESULTS_RECOGNITION ).get( 0 ) );
    }

    @Override
    public void onPartialResults(Bundle partialResults)
    {
        // All partial candidates are joined with single spaces into one message.
        sendMessage( ON_PARTIAL_RESULT, TextUtils.join(" ", partialResults.getStringArrayList( android.speech.SpeechRecognizer.RESULTS_RECOGNITION )) );
    }

    @Override
    public void onEndOfSpeech()
    {
        sendMessage( ON_END, "" );
    }

    @Override
    public void onReadyForSpeech(Bundle params)
    {
        sendMessage( ON_BEGIN, "" );
    }

    @Override
    public void onBeginningOfSpeech()
    {

    }

    @Override
    public void onRmsChanged(float rmsdB)
    {

    }

    @Override
    public void onBufferReceived(byte[] buffer)
    {

    }

    @Override
    public void onEvent(int eventType, Bundle params)
    {

    }


    /***********************************************************************
     * Everything below are plain normal CalraVex methods accessed
     * from Unity and our own event processor
     ***********************************************************************/
    public void openSession( String language )
    {
        // A second call is ignored until closeSession clears m_initted. If recognition is
        // unavailable, nothing is sent to Unity and isValid stays false.
        if (!m_initted && android.speech.SpeechRecognizer.isRecognitionAvailable( CalravexPlayer.Instance )) {
            m_language = language;
            m_initted = true;
            // Set before the request because addPermissionRequest may call
            // onRequestPermissionResult synchronously, which clears it again.
            m_permissionPending = true;
            CalravexPlayer.Instance.addPermissionRequest( PERMISSION_REQUEST, Manifest.permission.RECORD_AUDIO, this );
        }
    }

    public void closeSession()
    {
        stopRecording();

        if ( m_permissionPending )
        {
            // Drops the queued handler so that a late permission result cannot mark a closed
            // session ready.
            CalravexPlayer.Instance.removePermissionRequest( this );
        }

        m_initted   = false;
        m_isReady   = false;
        m_permissionPending = false;
    }

    public void startRecording()
    {
        if ( m_isReady && !m_isRecording )
        {
            // Set before posting so that a second call made before the runnable runs does not
            // start listening twice.
            m_isRecording = true;
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run()
                {
                    final Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
                    intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
                    intent.putExtra( RecognizerIntent.EXTRA_CALLING_PACKAGE, CalravexPlayer.Instance.getPackageName() );
                    intent.putExtra( RecognizerIntent.EXTRA_PARTIAL_RESULTS, true );
                    intent.putExtra( RecognizerIntent.EXTRA_MAX_RESULTS, 1 );
                    // The language extra is added only when openSession received a non-empty
                    // language.
                    if ( !TextUtils.isEmpty(m_language) ) intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE, m_language );

                    m_recognizer.startListening( intent );
                }
            } );
        }
    }

    public void stopRecording()
    {
        if ( !m_isRecording ) return;

        m_isRecording = false;

        UnityPlayer.currentActivity.runOnUiThread( new Runnable() {
            public void run()
            {
                m_recognizer.stopListening();
            }
        } );
    }

    public boolean isRecording()
    {
        return m_isRecording;
    }

    public boolean isValid()
    {
        return m_initted;
    }

    @Override
    public void onError(int error)
    {
        // Unity receives ON_END before ON_ERROR when the error interrupts a recording.
        if ( m_isRecording ) onEndOfSpeech();
        m_isRecording = false;

        // For example, an error code of 7 that is not the permission error is sent as
        // "4SpeechRecognizer error code 7".
        sendMessage( ON_ERROR, error == android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? String.format( "[%d] %s", error, "Insufficient permissions, check your manifest file!" ) : String.format( "SpeechRecognizer error code %d", error ) );
    }

    void sendMessage(int eventId, String message)
    {
        // The id and the text are joined with no separator, so ON_RESULT with "hello" reaches
        // onSBSpeechEvent as "6hello".
        UnityPlayer.UnitySendMessage(m_delegate, "onSBSpeechEvent", eventId + message);
    }
}
