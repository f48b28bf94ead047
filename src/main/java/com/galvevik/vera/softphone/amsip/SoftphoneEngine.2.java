package com.galvevik.vera.softphone.amsip;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.beldanix.amsip.AmsipMediaCodecFinder;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;

public class SoftphoneEngine implements SoftphoneTerminal.ISoftphoneCallListener
{
	static final String tag;
	
	protected static int sDebugLevelDyn =0;

	private static boolean fInited=false;
	protected volatile static AmsipTask fAmSipTask;

	private SoftphoneTerminal fTerminalLst = null;
	
	private Context fContext=null;
	
	private boolean fInLowBitRateMode=false;
	
	private boolean fVideoEnabled=true;
	
	private int fVideoInternalPort=0;
	private boolean fVideoCapability=false;
	
	private boolean fVideoH264EncHwd=false;
	private boolean fVideoH264DecHwd=false;
	
	private boolean fAutoRestartVideoAfterHold=true;
	
	private boolean fToneCallEndBeepEnable=false;
	
	private int fAudioFilterMode=2;
	
	private int fSIPTLSFlags=335544320;
	
	private boolean fNetworkAcceptWiFi;
	private boolean fNetworkAcceptGSMData;
	private boolean fNetworkAcceptRoaming;
	
	private int fNetworkstartedAsSecure;
	private boolean fSIPContactIPAttachedSecure;
	
	private long fWaitingNetwork;
	
	private static boolean fNetworkstarted=false;
	private static boolean fCheckNetWorkReady=false;
	private static int fNbAmSipTask=0;
	
	private static boolean fInStartStop=false;
	private static boolean fInitedFirst=false;

	private ISoftphoneSystemListener fSoftphoneSystemListener;
	
	private static long fWaitINVITE=0;

	private boolean fEnableBluetoothButton=true;
	private boolean fBluetoothNeedAnswer=false;
	private boolean fBluetoothNeedDrop=false;
	private boolean fDefaultEnableAutoStopOnNoINVITE=true;
	
	private SoftphoneEngineBluetoothReceiver fSoftphoneEngineBluetoothReceiver=null;
	
	public void setToneCallEndBeepEnabled(boolean fToneCallEndBeepEnable)
	{
		this.fToneCallEndBeepEnable = fToneCallEndBeepEnable;
	}

	public int getAudioFilterMode()
	{
		return fAudioFilterMode;
	}
	
	public void setAudioFilterMode(int mode)
	{
		fAudioFilterMode=mode;
		
		if(fAmSipTask!=null)
		{
			if(getNbValidCall()>0)
			{
				return;
			}
		}
	}
	
	public void setSIPTLSMinVersionMode(int version)
	{
		// 0 selects the default 335544320 (0x14000000 = 0x10000000 | 0x4000000), the same flags
		// that version 3 produces. Values above 4096 are taken as raw flags; 1 and any value below
		// 1 other than 0 give no flags.
		if(version==0)
			fSIPTLSFlags=335544320;
		else if(version>4096)
			fSIPTLSFlags=version;
		else
		{
			fSIPTLSFlags=0;
			
			if(version!=1)
			{
				if(version>=2)
					fSIPTLSFlags=67108864;
				
				if(version>=3)	
					fSIPTLSFlags|=0x10000000;
				
				if(version>=4)
					fSIPTLSFlags|=0x8000000;
			}
				
		}
	}
	
	public void setAutoRestartVideoAfterHold(boolean fAutoRestartVideoAfterHold)
	{
		// Sessions are updated only when the value actually changes.
		if(fAutoRestartVideoAfterHold!=this.fAutoRestartVideoAfterHold)
		{
			this.fAutoRestartVideoAfterHold=fAutoRestartVideoAfterHold;
			//set the value to all sessions of all terminals
			SoftphoneTerminal fNext=fTerminalLst;
			
			while(fNext!=null)
			{
				for(AmSipCall currentCall:fNext)
				{
					for(AmSipCall.AmSipSession currentSession:currentCall.getSessions())
					{
						currentSession.setAutoRestartVideoAfterHold(fAutoRestartVideoAfterHold);
					}
				}

				fNext=fNext.fNext;
			}
		}
	}
	
	public void setConnectivityAuthorized(boolean fNetworkAcceptWiFi,boolean fNetworkAcceptGSMData,boolean fNetworkAcceptRoaming)
	{
		this.fNetworkAcceptRoaming=fNetworkAcceptRoaming;
		this.fNetworkAcceptWiFi=fNetworkAcceptWiFi;
		this.fNetworkAcceptGSMData=fNetworkAcceptGSMData;
		
		// Only when no network wait is pending and no allowed network is usable are all terminal
		// connections stopped.
		if(fWaitingNetwork==0 && !getCanConnect())
		{
			SoftphoneTerminal fNext=fTerminalLst;
			
			while(fNext!=null)
			{
				fNext.stopCnx(false, true);
				
				fNext=fNext.fNext;
			}
		}
	}
	
	public void setSIPContactIPAttachedSecure(boolean fSIPContactIPAttachedSecure)
	{
		this.fSIPContactIPAttachedSecure=fSIPContactIPAttachedSecure;
	}
	
	public boolean getSIPContactIPAttachedSecure()
	{
		return fSIPContactIPAttachedSecure;
	}

	public void destroy()
	{
		setSpeakerEnabled(false);
		setVolumeControlToApp(false);
		
		// The receiver is unregistered before fContext is cleared, since that needs the context.
		if(fContext!=null && fSoftphoneEngineBluetoothReceiver!=null)
			fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
		
		fContext=null;
		
		fSoftphoneSystemListener=null;
		
		OnDestroy();
		
		stopVideoBackgroundThread();
		
		fTerminalLst=null;
		
		// fAmSipTask is static, so clearing it affects every engine instance.
		fAmSipTask=null;
	};

	
	public void disableAutoStopOnNoINVITE()
	{
		fDefaultEnableAutoStopOnNoINVITE=false;	
	}
	
	public void setDebugLevel(int level)
	{
		// The stored level is never below 5, for example a requested 2 becomes 5.
		sDebugLevelDyn= Math.max(level, 5);	
	}
	
	public void setVideoCapability(boolean fCanVideo)
	{
		fVideoCapability=fCanVideo;
	}
	
	public boolean getVideoCapability()
	{
		return fVideoCapability;
	}
	
	public void setVideoEnable(boolean fVideoEnable)
	{
		fVideoEnabled=fVideoEnable;	
	}
	
	public boolean getVideoEnable(boolean fSecure)
	{
		// A secure call only needs video enabled. A non-secure one also needs bits 0xF0 of
		// fNetworkstartedAsSecure clear and video capability set.
		return fVideoEnabled && (fSecure || ((fNetworkstartedAsSecure & 0xF0)==0 && getVideoCapability()));
	}
	
	public void setVideoH264_Hardware(boolean fUseVideoHardware)
	{
		// Encoder and decoder hardware are always set together; the getter reports the decoder
		// flag.
		fVideoH264DecHwd=fVideoH264EncHwd=fUseVideoHardware;
	}
	
	public boolean getVideoH264_Hardware()
	{
		return fVideoH264DecHwd;
	}

	
	private int fVideoSize;
	
	public void setVideoSize(int videoSize)
	{
		fVideoSize=videoSize;
	}
	
	public int getVideoSize()
	{
		return fVideoSize;
	}
	
	private int fVideoFPS;
	
	public void setVideoFPS(int videoFps)
	{
		fVideoFPS=videoFps;
	}
	
	public int getVideoFPS()
	{
		return fVideoFPS;
	}
	
	public void setEnableBluetoothButton(boolean fEnable)
	{
		fEnableBluetoothButton=fEnable;
		
		// Disabling the button also drops any pending answer or drop request.
		if(!fEnableBluetoothButton)
		{
			fBluetoothNeedDrop=false;
			fBluetoothNeedAnswer=false;
		}
	}
	
	public boolean getEnableBluetoothButton()
	{
		return fEnableBluetoothButton;
	}
	
	private static void _initAmSipTask()
	{
		if(fAmSipTask==null)
		{
			fAmSipTask =AmsipTask.getAmsipTask();
			
			fWaitINVITE=0;
		}
	}
	
	private static void _startAmSipStack()
	{
		// Start and stop are serialized through fInStartStop by polling every 2 ms, so a
		// concurrent stop finishes before a start begins.
		while(fInStartStop)
			SystemClock.sleep(2);
		
		fCheckNetWorkReady=false;
		{
			fInStartStop=true;
			
			SoftphoneEngine.fNbAmSipTask++;
			
			if(fAmSipTask==null)
				_initAmSipTask();
			
			if(fAmSipTask==null)
			{
				Log.e(tag,"FAmSipTask is null. Stopping stack start...");
				
				fInStartStop=false;
				return;
			}
			
			//the stack is initialized only by the first user
			if(fNbAmSipTask==1)
			{
				fInitedFirst=true;
				 
				AmsipWakeLock.acquireOutgoingWakeLock(5000);
				
				fAmSipTask.aminit(sDebugLevelDyn);
				fAmSipTask.registeraudio();
				fAmSipTask.amoptionselectinsoundcard(0);
				fAmSipTask.amoptionselectoutsoundcard(0);
				
				fWaitINVITE=0;
					
				fInited=true;
			}
	
			fInStartStop=false;
		}
	}
	
	/**
	 * Returns true only when this call actually stopped the stack. It returns false while other
	 * users remain, or when there was no task, in which case the count is reset to 0.
	 */
	private static Boolean _stopAmSipTaskStatic(boolean fForceStop)
	{
		while(fInStartStop)
			SystemClock.sleep(2);
		
		fCheckNetWorkReady=false;
		
		boolean fReallyStop=true;
		
		fInStartStop=true;
		
		if(fAmSipTask!=null)
		{
			if(fForceStop)
			{
				// A forced stop sets the count to 1 so that the decrement below brings it to 0 and
				// the stack is torn down, however many users had started it.
				fNbAmSipTask= 1;
			}
			
			if(fNbAmSipTask>0)
				fNbAmSipTask--;

			if(fNbAmSipTask == 0)
			{
				fAmSipTask.stop();
				
				fAmSipTask.amquit();
				
				fNetworkstarted=false;
				
				fInited=false;
				
				fAmSipTask=null;
			}
			else
				fReallyStop=false;
		}
		else
		{
			fNbAmSipTask=0;
			
			fReallyStop=false;
		}
		
		fInStartStop=false;
		
		return fReallyStop;
	}
	
	private void _stopAmSipTask(boolean fForceStop)
	{
		// Per-instance state is reset only when the shared stack really stopped, not when other
		// users still hold it.
		if(_stopAmSipTaskStatic(fForceStop))
		{
			fVideoInternalPort=0;
			_ResetWaitingNetwork(false);
			
			_stopTonePlay();
			
			setSpeakerEnabled(false);
		}
	}
	
	private void _ResetAmSip()
	{
		fWaitINVITE=0;
		
		// A non-forced stop, so the stack keeps running while other users remain.
		_stopAmSipTask(false);
	}
	
	private SoftphoneTerminal findSoftphoneTerminalByID(int fIDTerminal,boolean fCreate)
	{
		Log.d(tag,"Looking for terminal with id: " + fIDTerminal);
		SoftphoneTerminal fNext=fTerminalLst;
		
		while(fNext!=null && fNext.getID()!=fIDTerminal)
		{
			Log.d(tag,"Available terminal has id: " + fNext.getID());
			fNext=fNext.fNext;
		}
		
		if(fNext==null && fCreate)
		{
			// The new terminal is returned without being added to fTerminalLst here.
			fNext=new SoftphoneTerminal(this);
		}
		
		return fNext;
	}
	
	private SoftphoneTerminal findSoftphoneTerminalByRegisterID(int fIDRegister)
	{
		SoftphoneTerminal fNext=fTerminalLst;
		
		while(fNext!=null && fNext.getRegisterID()!=fIDRegister)
		{
			fNext=fNext.fNext;
		}
		
		return fNext;
	}

    private SoftphoneTerminal findSoftphoneTerminalByUserName(String uriPhone) 
    {
		
		// Braces are percent-encoded and anything from the first '+' on is dropped before
		// comparing with login plus community, ignoring case. A null uriPhone throws.
		String newName = uriPhone.replace("{", "%7B");
        newName = newName.replace("}", "%7D");
    	SoftphoneTerminal fNext = fTerminalLst;
        while (fNext != null) 
        {
        	if(newName.contains("+"))
        		newName=newName.substring(0, newName.indexOf('+'));
        	
        	String tmp = fNext.getLogin() + fNext.getCommunity();
            Log.e(tag,"New terminal name " + newName);
            Log.e(tag,"Engine terminal " + tmp);
            if (tmp.equalsIgnoreCase(newName)) 
            {
                break;
            }
            fNext = fNext.fNext;
        }        
        return fNext;
    }
	
	private AmSipCall findCallByID(int fIDCall)
	{
		AmSipCall fCall=null;
		
		SoftphoneTerminal fNext=fTerminalLst;
		
		while(fNext!=null)
		{
			// Returns the first match across terminals in list order, or null when none matches.
			fCall=fNext.findCallByCallID(fIDCall);
			
			if(fCall!=null)
				break;
			
			fNext=fNext.fNext;
		}
		
		return fCall;
	}
	
	private AmSipCall.AmSipSession findSessionByID(int fIDSession)
	{
		AmSipCall.AmSipSession fSession=null;
		
		SoftphoneTerminal fNext=fTerminalLst;
		
		while(fNext!=null)
		{
			fSession=fNext.findSessionByDID(fIDSession);
			
			if(fSession!=null)
				break;
			
			fNext=fNext.fNext;
		}
		
		return fSession;
	}
	
	private AmSipCall.AmSipSession findSessionByCID(int fInternalID)
	{
		AmSipCall.AmSipSession fSession=null;
		
		SoftphoneTerminal fNext=fTerminalLst;
		
		while(fNext!=null)
		{
			fSession=fNext.findSessionByCID(fInternalID);
			
			if(fSession!=null)
				break;
			
			fNext=fNext.fNext;
		}
		
		return fSession;
	}
	
	private void _EnableCodecList(boolean fWithVideo)
	{
		if(fAmSipTask!=null)
		{
			String strCodecLst=getCustomCodecLst(false);
			if(strCodecLst==null || strCodecLst.isEmpty())
				strCodecLst="g722,SPEEX,PCMU,PCMA,GSM";
			
			int fNextPayloadID=0;
			// With video, Opus is placed in slot 0 first and marked as present, so an "opus" token
			// in the list is then skipped.
			boolean fHasOpus=fWithVideo;
			boolean fHasG711=false;
			
			if(!strCodecLst.isEmpty())
			{
				fAmSipTask.amoptionsetoptioninteger(5018, fInLowBitRateMode?1:0);
				
				String [] toks = strCodecLst.split(",",0);
				int i=0;
				
				if(fWithVideo)
				{
					fAmSipTask.amcodecinfomodify(fNextPayloadID,1, "OPUS/48000", fInLowBitRateMode ? 273 : 1153, 0, 1);
					fNextPayloadID++;
				}
				
				// Audio payload slots are 0 to 9. Unknown tokens and codecs the stack rejects
				// (non-zero return) do not use up a slot.
				for(i = 0; i < toks.length && fNextPayloadID<10;i++)
				{
					String str = toks[i];
					
					if(!str.isEmpty())
					{
    					if (str.equalsIgnoreCase("opus") && !fHasOpus)
    					{
				    		if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "OPUS/48000", fInLowBitRateMode ? 273 : 1153, 0, 1) == 0)
					    		fNextPayloadID++;
				    		
				    		fHasOpus=true;
				    		continue;
    					}
    					else if (str.equalsIgnoreCase("g722"))
    					{
    						if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G722/8000", 0, 0, 0) != 0)
    				    		continue;
    					} 
    					else if (str.equalsIgnoreCase("pcma")||str.equalsIgnoreCase("g711a"))
    					{
    						fHasG711=true;
    						
    						if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "PCMA/8000", 0, 0, 0) != 0)
    				    		continue;
    					}
    					else if (str.equalsIgnoreCase("pcmu")||str.equalsIgnoreCase("g711u"))
    					{
    						fHasG711=true;
    						
    						if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "PCMU/8000", 0, 0, 0) != 0)
    				    		continue;
    					}
    					else if(!fWithVideo)//other codecs are only offered without video
    					{
    						if (str.equalsIgnoreCase("ilbc"))
    						{
    							if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "iLBC/8000", 30, 0, 0) != 0)
    					    		continue;
    						} 
    						else
    						{
    							if (str.equalsIgnoreCase("amr-wb")||str.equalsIgnoreCase("amrwb"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "AMR-WB/16000", 16, 0, 0) != 0)
    						    		continue;
    								
    							}
    							else if (str.equalsIgnoreCase("g729"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G729/8000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("SPEEX"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "SPEEX/16000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("g729d"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G729D/8000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("g729e"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G729E/8000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("g7291"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G7291/16000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("g723"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G723/8000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("g7221"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "G7221/16000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("isac"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "ISAC/16000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else if (str.equalsIgnoreCase("gsm"))
    							{
    								if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "GSM/8000", 0, 0, 0) != 0)
    						    		continue;
    							}
    							else
    								continue;
    						}
    					} 
    					else
    						continue;
    					
    					fNextPayloadID++;
					}
				}
			}
			
			// If nothing usable was enabled, or only the forced Opus was, the default list is
			// stored and the build runs again. The recursion stops once the stored list equals the
			// one just tried.
			if(fNextPayloadID==0 || (fNextPayloadID==1 && fHasOpus))
			{//reselect a Default CodecList
				setCustomCodecLst("g722,SPEEX,PCMU,PCMA,GSM");
				
				if(!getCustomCodecLst(false).equalsIgnoreCase(strCodecLst))
				{
					_EnableCodecList(fWithVideo);
					return;
				}
			}
			
			// G.711 is appended only if at least 8 slots remain after it, that is when no more
			// than 7 slots are in use (7 + 2 < 10).
			if(fNextPayloadID+2<10 && !fHasG711)
			{//always offer G.711 when the list has none
    			if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "PCMA/8000", 0, 0, 0) == 0)
    				fNextPayloadID++;
    			
    			if(fAmSipTask.amcodecinfomodify(fNextPayloadID, 1, "PCMU/8000", 0, 0, 0) == 0)
    				fNextPayloadID++;
			}
			
			// Unused slots up to 9 are explicitly disabled, so codecs from an earlier
			// configuration do not stay active.
			while(fNextPayloadID<10)
				fAmSipTask.amcodecinfomodify(fNextPayloadID++, 0, "", 0, 0, 0);

			fAmSipTask.amcodecattrmodify(0, 0);
	
			
			fNextPayloadID=0;
			
			if(getVideoEnable(false))
			{
				if(fAmSipTask.amvideocodecinfomodify(fNextPayloadID, 1, "VP8/90000",0,0,0)==0)
					fNextPayloadID=1;
				
				if(fAmSipTask.amvideocodecinfomodify(fNextPayloadID, 1, "H264/90000",1,31,224)==0)
					fNextPayloadID++;
				
				if(fAmSipTask.amvideocodecinfomodify(fNextPayloadID, 1, "H263-1998/90000",0,0,0)==0)
					fNextPayloadID++;

				// Video bitrate attributes are 64/64 in low bitrate mode and 128/128 otherwise. A
				// non-zero result turns video capability off and disables all 5 video slots below.
				if((fInLowBitRateMode ? fAmSipTask.amvideocodecattrmodify(64, 64)
						: fAmSipTask.amvideocodecattrmodify(128, 128))!=0)
				{//video codecs are all disabled when the stack has no video support
					fVideoCapability=false;
					Log.e("softphone", "Video Capability wanted but not available in SIP Stack lib");
					fNextPayloadID=0;
				}
			}
			
			while(fNextPayloadID<5)
				fAmSipTask.amvideocodecinfomodify(fNextPayloadID++, 0, "", 0, 0, 0);
		}
	}
	
	private void _AudioFilter(boolean fEnable)
	{
		if(fAmSipTask!=null && fInited)
		{
			// Both calls differ only in the first argument, which switches the filter on or off.
			if (fEnable)
				fAmSipTask.amoptionenablewebrtcapm2(1, 1, 0, 3, 1,
						1, 3, 1, 1, 3, 9, 1, 0, 1, 0.0, 1, 1,
						1, 0, 1, 0, 1.0);
			else
				fAmSipTask.amoptionenablewebrtcapm2(0, 1, 0, 3, 1,
						1, 3, 1, 1, 3, 9, 1, 0, 1, 0.0, 1, 1,
						1, 0, 1, 0, 1.0);
		}
	}
	
	private void configureH264Hardware(boolean fForceMediaCodecUse,int msecInitTime) 
	{
		if(fForceMediaCodecUse || (AmsipMediaCodecFinder.AvcEncoders.isEmpty() && fVideoH264EncHwd) || (AmsipMediaCodecFinder.AvcDecoders.isEmpty() && fVideoH264DecHwd))
		{
			// The media codec list is built on a separate thread; only the optional wait below
			// blocks the caller.
			new Thread(() ->
			{
				try
				{
					AmsipMediaCodecFinder.ListAllMediaCodec("video/avc",1,fVideoH264EncHwd,fVideoH264DecHwd);
				}
				catch (Exception e)
				{
					Log.d(tag,e.getMessage());
				}
			}).start();
			
			//wait by steps of 20ms for the codec list to be loaded
			if((msecInitTime>=20) && !AmsipMediaCodecFinder.codec_loaded && (fVideoH264EncHwd ||fVideoH264DecHwd))
			{
				try
				{
					int maxWaitToLoad=msecInitTime/20;
					
					while((!AmsipMediaCodecFinder.codec_loaded) && (maxWaitToLoad>0))
					{
						Thread.sleep(20L);
						maxWaitToLoad--;
					}
				}
				catch (Exception e)
				{
					Log.d(tag,e.getMessage());
				}
			}	
		}
	}
}
