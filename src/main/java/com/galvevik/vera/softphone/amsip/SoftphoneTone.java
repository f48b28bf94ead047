/*
 * Turns compact tone descriptions into raw PCM audio for call-progress sounds such as ringback,
 * call waiting, call end and network search. Each table entry reads
 * "cc=frequencies;seconds;seconds;...", with a two-letter country key, then durations that
 * alternate between sound and silence, starting with sound. phoneToneByCountry picks the entry for
 * a tone type and country, generateToneData renders it into a byte buffer inside a new instance,
 * and generateAudioTrack wraps that buffer in a static Android AudioTrack for looped playback.
 * Instances are only filled in by generateToneData, since the fields have no setters.
 */
package com.galvevik.vera.softphone.amsip;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

public class SoftphoneTone {

    /**
     * Selects which of the four tables phoneToneByCountry searches.
     */
    public enum sPhoneToneType {
        eToneRingback,
        eToneCallWaiting,
        eToneCallEnd,
        eToneNetworkSearch,
    }
    /**
     * Frequency part forms: "425" is one tone, "440+480" two tones mixed, and "425x50" is a
     * carrier with a modulating frequency. Lookup returns the first entry whose key matches, so
     * for "iq" the "400;2" entry is used.
     */
    private static String[] ePhoneRingbackTones = {
            "al=425;1;4", //Albania
            "dz=425;1.5;3.5", //Algeria
            "ao=425;1;5", //Angola
            "ai=440+480;2;4", //Anguilla*
            "ag=440;2;4", //Antigua Barbuda*
            "ar=425;1;4", //Argentina
            "aw=425;1;4", //Aruba
            "ac=440;1;3", //Ascension
            "au=400x17;0.4;0.2;0.4;2", //Australia*
            "at=420;1;5", //Austria
            "bs=400;2;4", //Bahamas*
            "bh=440;0.4;0.2;0.4;2", //Bahrain*
            "bb=440+480;2;4", //Barbados*
            "by=425;0.8;3.2", //Belarus
            "be=425;1;3", //Belgium
            "bj=440;1.5;3.5", //Benin
            "bm=440+480;2;4", //Bermuda*
            "bt=400+25;0.4;0.2;0.4;2.6", //Bhutan*
            "bw=400;0.4;0.2;0.4;2", //Botswana
            "br=425;1;4", //Brazil
            "io=440;1;3", //British Indian Ocean Territory
            "vg=440+480;2;4", //British Virgin Islands*
            "bn=400+450;0.4;0.3;0.4;2", //Brunei
            "bg=425;1;9", //Bulgaria
            "bf=425;1;4", //Burkina Faso
            "bi=425;1.7;3.3", //Burundi
            "cm=440;1.7;3.3", //Cameroon
            "ca=440+480;2;4", //Canada*
            "ky=425;1;4", //Cayman Islands
            "cf=425;1.7;3.3", //Central African Republic
            "je=400+450;0.4;0.2;0.4;2", //Channel Isles
            "cl=400;1;3", //Chile
            "cn=450;1;4", //China
            "km=425;1.71;3.31", //Comoros
            "cr=425;1.2;4.6", //Costa Rica
            "ci=50;1.66;3.33", //Ivory Coast
            "hr=425;1;4", //Croatia
            "cu=440+480;2;4", //Cuba*
            "cy=425;1.5;3", //Cyprus
            "cz=425;1;4", //Czech Republic
            "dk=425;1;4", //Denmark
            "dj=425;1.5;3.5", //Djibouti
            "dm=440+480;2;4", //Dominica*
            "do=400;0.4;0.2;0.4;2.2", //Dominican Republic
            "ec=425;1.2;4.65", //Ecuador
            "eg=425x50;2;1", //Egypt
            "sv=425;1.2;5", //El Salvador
            "ee=425;1;4", //Estonia
            "et=425;1;4", //Ethiopia
            "fk=400+450;0.4;0.2", //Falkland Islands
            "fo=425;1;4", //Faroe Islands
            "fj=425x25;0.4;0.2;0.4;2", //Fiji
            "fi=425;1;4", //Finland
            "fr=440;1.5;3.5", //France
            "pf=440;1.5;3.5", //French Polynesia
            "ga=440;1.5;3", //Gabon
            "gm=425;1;4", //Gambia
            "de=425;0.25;4;1;4;1;4", //Germany
            "gh=400;1;4", //Ghana
            "gi=400+450;0.4;0.2;0.4;2", //Gibraltar
            "gr=425;1;4", //Greece
            "gl=445;1;4", //Greenland (public net and GreenCom)
            "gd=440+480;2;4", //Grenada*
            "gp=440;1.5;3.5", //Guadeloupe
            "gf=440;1.5;3.5", //Guiana
            "gn=450;0.4;0.2", //Guinea
            "gy=425;1.75;3.25", //Guyana
            "hn=440;0.5;4;2;4", //Honduras*
            "hk=440+480;0.4;0.2;0.4;3", //Hong Kong
            "hu=425;1.2;3.7", //Hungary
            "is=425;1.2;4.7", //Iceland
            "in=400x25;0.4;0.2;0.4;2.6", //India*
            "id=425;1;4", //Indonesia
            "ir=425;1;4", //Iran
            "iq=400;2", //Iraq
            "iq=400;0.4;0.2;0.4;2", //Iraq
            "il=400;1;3", //Israel
            "it=425;1;4", //Italy
            "jm=440x480;2;4", //Jamaica*
            "jp=400x16;1;2", //Japan
            "jo=420x40;1.2;4.8", //Jordan
            "ke=425;1;4;1;2;1;5;0.4;0.2", //Kenya*
            "ki=425;0.4;0.2;0.4;2", //Kiribati
            "kp=440+480;1;2", //North Korea
            "kr=440+480;1;2", //South Korea
            "kw=425;1;4", //Kuwait
            "kg=425;0.8;3.2", //Kyrgyzstan
            "la=425;1;4", //Lao People's Democratic Republic
            "lb=435;1.2;4.4", //Lebanon
            "lr=425;1;4", //Liberia
            "lt=425;0.8;3.2", //Lithuania
            "lu=425;1;4", //Luxembourg
            "mo=425;1;4", //Macau
            "mg=425;1.66;3.33", //Madagascar
            "mw=425;1;4", //Malawi
            "my=425;0.4;0.2;0.4;2", //Malaysia
            "mv=400;0.4;0.2;0.4;2", //Maldives
            "ml=425;1.7;3.3", //Mali
            "mt=400+450;0.4;0.2;0.4;2", //Malta
            "mq=440;1.5;3.5", //Martinique
            "mr=425;1.5;3.5", //Mauritania
            "mu=425;1;4", //Mauritius
            "yt=440;1.5;3.5", //Mayotte
            "mx=425;1;4", //Mexico
            "md=425;0.8;3.2", //Moldova
            "ms=440+480;2;4", //Montserrat*
            "mc=425;1.66;3.33",
            "mz=400;1;5", //Mozambique
            "na=400x33;0.4;0.2;0.4;2", //Namibia
            "nr=400;1;4", //Nauru
            "np=425;1.1;3.1", //Nepal
            "nl=425;1;4", //Netherlands
            "nc=440;1.5;3.5", //New Caledonia
            "nz=400+450;0.4;0.2;0.4;2", //New Zealand
            "ne=440;1.7;3.3", //Niger
            "ng=400;2;4", //Nigeria
            "no=425;1;4", //Norway
            "om=425;0.4;0.2;0.4;2", //Oman
            "pk=450;1;4", //Pakistan
            "pa=425;1.2;4.65", //Panama
            "pg=425;0.4;0.2;0.4;2", //Papua New Guinea
            "py=425;1;4", //Paraguay
            "ph=450;1;10", //Philippines*
            "pl=425;1;4", //Poland
            "pt=400;1;5", //Portugal
            "qa=400+450;0.4;0.2;0.4;2.2", //Qatar
            "re=440;1.5;3.5", //Reunion
            "ro=400x16;2;4", //Romania
            "ru=425;0.8;3.2", //Russia
            "rw=440;1.7;3.3", //Rwanda
            "sh=400+450;0.4;0.2", //Ascension and Tristan de Cunha
            "kn=440+480;2;4", //Saint Kitts&Nevis*
            "lc=425;0.375;0.25;0.375;2", //Saint Lucia*
            "pm=440;1.5;3.5", //St Pierre and Miquelon
            "vc=400+450;0.2;0.4", //St Vincent and Grenadines*
            "sm=425;1;4", //San Marino
            "st=425;1;5", //Sao Tome and Principe
            "sa=425;1.2;4.6", //Saudi Arabia
            "sn=400;1.7;3.3", //Senegal
            "sc=425;0.4;0.2;0.4;2", //Seychelles
            "sl=425;1;4", //Sierra Leone
            "sg=425x24;0.4;0.2;0.4;2", //Singapore
            "sk=425;1;4", //Slovak Republic
            "si=425;1;4", //Slovenia
            "sb=400+450;0.4;0.2", //Solomon Islands
            "za=400x33;0.4;0.2;0.4;2", //South Africa*
            "es=425;1.5;3", //Spain
            "lk=425;0.4;0.2", //Sri Lanka
            "sr=425;15;0.5", //Suriname
            "sz=400;0.4;0.2;0.4;4", //Swaziland
            "se=425;1;5", //Sweden
            "ch=425;1;4", //Switzerland
            "sy=425;1;4", //Syria
            "tj=425;0.8;3.2", //Tajikistan Public
            "tz=400;2", //Tanzania Public
            "th=400;1;4", //Thailand*
            "tt=440+480;2;4", //Trinidad Tobago*
            "tn=425;1.2;4.6", //Tunisia
            "tr=450;2;4", //Turkey
            "tm=425;0.4;4", //Turkmenistan
            "tc=440+480;2;4", //Turks and Caicos*
            "ug=133+17;0.25;0.5;0.25;2", //Uganda*
            "ae=400+450;0.4;0.2;0.4;2", //United Arab Emirates
            "gb=400+450;0.4;0.2;0.4;2", //United Kingdom
            "us=440+480;2;4", //United States*
            "vi=440+480;2;4", //United States Virgin Islands*
            "uy=425;1;4", //Uruguay
            "vu=425;1;4", //Vanuatu
            "wf=440;1.5;3.5", //Wallis and Futuna Islands
            "ws=425x25;0.375;0.25;0.375;2", //Western Samoa
            "yu=450x25;1;9", //Yugoslavia
            "zm=425;1;4", //Zambia
            "zw=400x450;0.4;0.2;0.4;2" //Zimbabwe
    };

    /**
     * The call waiting, call end and network search tables hold only the "fr" entry, which is also
     * the final fallback in phoneToneByCountry.
     */
    private static String[] ePhoneCallWaitingTones = {
            "fr=425;0.2;0.2;0.2;5.0", //France
    };
    private static String[] ePhoneCallEndTones = {
            "fr=440;0;0.2;0.1;0.2", //France
    };
    private static String[] ePhoneNetworkSearchTones = {
            "fr=440;0.2;0.05", //France
    };

    /**
     * 8 or 16 after generation; it selects the AudioTrack encoding and the bytes per frame used
     * for the loop points.
     */
    private int fBitDepth = 0;
    /**
     * Total length of the pattern in milliseconds, the sum of all sound and silence durations.
     */
    private int fDuration = 0;
    private float fGain = 0;
    private int fRate = 0;
    /**
     * Mono PCM samples; 8-bit is unsigned around 127, 16-bit is signed little-endian. Stays null
     * when the tone string was empty.
     */
    private byte[] fBuffer = null;

    public final int getRate() {
        return fRate;
    }

    public final int getBitDepth() {
        return fBitDepth;
    }

    public final float getGain() {
        return fGain;
    }

    public final int getDuration() {
        return fDuration;
    }

    /**
     * False means generateToneData got an empty string, and generateAudioTrack will return null.
     */
    public final boolean haveData() {
        return (fBuffer != null);
    }

    public final byte[] getData() {
        return fBuffer;
    }

    /**
     * The buffer size passed to the constructor equals the data length, so the whole pattern fits
     * in one static write. The loop end is in frames, not bytes: 80000 bytes at 16 bits gives
     * 80000 / 2 = 40000 frames. The write must come before setLoopPoints, because a static track
     * checks loop points against the data it holds. The caller owns the returned track and decides
     * when to play or release it.
     */
    public AudioTrack generateAudioTrack(int aStremType, int aLoopTimes,
                                         boolean aPlay) {
        if (haveData()) {
            AudioTrack _track = new AudioTrack(aStremType, fRate, AudioFormat.CHANNEL_OUT_MONO, ((fBitDepth == 8)?AudioFormat.ENCODING_PCM_8BIT:AudioFormat.ENCODING_PCM_16BIT), fBuffer.length, AudioTrack.MODE_STATIC);
            _track.write(fBuffer, 0, fBuffer.length);
            _track.setLoopPoints(0, fBuffer.length / (fBitDepth / 8), aLoopTimes);
            if (aPlay) {
                _track.play();
            }
            return _track;
        }
        return null;
    }

    /**
     * Searches the table for the given tone type and returns the entry without its "cc=" prefix,
     * for example "fr" gives "440;1.5;3.5". The match is case-insensitive on aCountry because the
     * keys are lowercase. A null or unknown country retries once with aCurrentCountryToUse,
     * provided that value has exactly two characters, and that retry falls back to "fr". An empty
     * string means nothing matched and no usable fallback was given.
     */
    public static String phoneToneByCountry(String aCountry, String aCurrentCountryToUse, sPhoneToneType aToneType) {
        String[] _toneList = null;
        switch (aToneType) {
            case eToneRingback :
                _toneList = ePhoneRingbackTones;
                break;
            case eToneCallWaiting :
                _toneList = ePhoneCallWaitingTones;
                break;
            case eToneNetworkSearch :
                _toneList = ePhoneNetworkSearchTones;
                break;
            case eToneCallEnd :
                _toneList = ePhoneCallEndTones;
                break;
            default :
                _toneList = null;
                break;
        }
        if (_toneList != null) {
            int i = 0;
            if (aCountry != null) {
                // The "=" stops a code from matching a longer key that shares its first letters.
                String _cc = aCountry.toLowerCase() + "=";
                while ((i < _toneList.length) && (!_toneList[i].startsWith(_cc))) {
                    i++;
                }
            } else {
                // A null country is treated like a country that is not found, so the fallback path
                // handles it.
                i = _toneList.length;
            }
            if (i == _toneList.length) {
                if ((aCurrentCountryToUse != null) && (aCurrentCountryToUse.length() == 2)) {
                    return phoneToneByCountry(aCurrentCountryToUse, "fr", aToneType);
                } else {
                    return "";
                }
            } else {
                // Dropping three characters assumes a two-letter key plus "=", which holds for
                // every table entry.
                return _toneList[i].substring(3);
            }
        }
        return "";
    }

    /**
     * Renders a tone string, as returned by phoneToneByCountry, into PCM at aRate samples per
     * second. The string must contain ';' after the frequencies. A bit depth other than 8 or 16
     * becomes 16. An empty string yields an instance without data.
     */
    public static SoftphoneTone generateToneData(String aTone, int aRate, int aBitsPerSample, float aGain) {
        int i, j, x, y;
        int _value;
        int _sample;
        int _type, _freq1, _freq2;
        double _currentPhase;
        SoftphoneTone _tone = new SoftphoneTone();
        if (aTone.length() > 0) {
            int _max = 0;
            switch (aBitsPerSample) {
                case 8:
                    // _max is the peak amplitude: 127 for 8-bit, 32767 for 16-bit.
                    _max = 0x7f;
                    break;
                case 16:
                    _max = 0x7fff;
                    break;
                default:
                    aBitsPerSample = 16;
                    _max = 0x7fff;
            }

            _type = 0;
            _freq1 = 0;
            _freq2 = 0;
            String _sFrequencies = aTone.substring(0, aTone.indexOf(';'));
            try {
                if (_sFrequencies.contains("x")) {
                    // modulated frequencies
                    _freq1 = Integer.parseInt(_sFrequencies.substring(0, _sFrequencies.indexOf('x')));
                    _freq2 = Integer.parseInt(_sFrequencies.substring(_sFrequencies.indexOf('x') + 1));
                    _type = 1;
                } else if (_sFrequencies.contains("+")) {
                    // 2 frequencies
                    _freq1 = Integer.parseInt(_sFrequencies.substring(0, _sFrequencies.indexOf('+')));
                    _freq2 = Integer.parseInt(_sFrequencies.substring(_sFrequencies.indexOf('+') + 1));
                    _type = 0;
                } else {
                    // 1 frequency
                    _freq1 = Integer.parseInt(_sFrequencies);
                    _freq2 = 0;
                    _type = 0;
                }
            } catch (Exception e) {
                Log.e("SoftphoneTone", "ParseError " + aTone);
                _freq2 = 0;
                _freq1 = 0;
                _type = 0;
            }

            String _sBuffer = aTone.substring(_sFrequencies.length() + 1);
            String[] _lengths = _sBuffer.split(";");
            int[] _durations = new int[_lengths.length];
            int _duration = 0;
            // Seconds become whole milliseconds, and an unparsable duration counts as 100 ms. For
            // "425;1;4" the durations are 1000 and 4000, a total of 5000 ms.
            for (j = 0; j < _lengths.length; j++) {
                try {
                    float _fTemp = Float.parseFloat(_lengths[j]);
                    _durations[j] = (int) (_fTemp * 1000);
                } catch (Exception e) {
                    _durations[j] = 100;
                    Log.e("SoftphoneTone", "ParseError " + aTone);
                }
                _duration += _durations[j];
            }

            _tone.fDuration = _duration;
            // Bytes = ms x rate x bytes per sample / 1000; 5000 ms at 8000 Hz and 16 bits gives
            // 5000 x 8000 x 2 / 1000 = 80000 bytes.
            _tone.fBuffer = new byte[(int) (_duration * aRate * (aBitsPerSample / 8.0) / 1000.0)];
            _tone.fRate = aRate;
            _tone.fBitDepth = aBitsPerSample;
            _tone.fGain = aGain;
            x = 0;
            // durations alternate between sound and silence, starting with sound
            y = 1;
            if (aBitsPerSample == 8) {
                // Starting value of the silence ramp, the silent level for each depth: 127 for
                // unsigned 8-bit, 0 for signed 16-bit.
                _value = 127;
            } else {
                _value = 0;
            }
            for (j = 0; j < _durations.length; j++) {
                if (y == 1) {
                    // generate sound
                    for (i = 0; i < _durations[j] * (aRate / 1000); i++) {
                        if (_freq2 == 0) {
                            // one frequency sine wave
                            _currentPhase = Math.sin(i * (_freq1 * 2.0 * Math.PI) / aRate);
                        } else if (_type == 0) {
                            // 2 frequencies sine wave
                            _currentPhase = (Math.sin(_freq1 * 2.0 * Math.PI * i / aRate) + Math.sin(_freq2 * 2 * Math.PI * i / aRate)) / 2.0;
                        } else {
                            // modulated sine wave
                            _currentPhase = Math.sin(_freq1 * 2.0 * Math.PI * i / aRate + Math.sin(_freq2 * 2.0 * Math.PI * i / aRate) * (i / (_durations[j] * (aRate / 1000.0)) - 1.0));
                        }
                        switch (aBitsPerSample) {
                            case 8 :
                                // Shifts the signed wave up by _max to unsigned 8-bit; at gain 1
                                // the values span 0 to 254.
                                _tone.fBuffer[x++] = (byte) (int) (aGain * (_currentPhase * _max) + _max);
                                break;
                            case 16:
                                _sample = (int) (aGain * (_currentPhase * _max));
                                _tone.fBuffer[x++] = (byte) (_sample & 0xFF);
                                // Low byte first, matching the little-endian 16-bit PCM that
                                // AudioTrack expects.
                                _tone.fBuffer[x++] = (byte) ((_sample & 0xFF00) >> 8);
                                break;
                        }
                    }
                    // keep the last sample so the following silence fades out from it
                    if (aBitsPerSample == 8) {
                        if (x > 0) {
                            _value = _tone.fBuffer[x-1] & 0xFF;
                        }
                    } else if (aBitsPerSample == 16) {
                        if (x > 2) {
                            // Rebuilds the signed 16-bit value from the last little-endian byte
                            // pair; the short cast restores the sign.
                            _value = (short) (((_tone.fBuffer[x-1] & 0xFF) << 8) | (_tone.fBuffer[x-2] & 0xFF));
                        }
                    }
                } else {
                    // generate blank then decrease value to reach 0
                    for (i = 0; i < _durations[j] * (aRate / 1000); i++) {
                        if (aBitsPerSample == 8) {
                            if (_value != 127) {
                                if (_value > 127) {
                                    _value -= (_max / 5);
                                    if (_value < 127) {
                                        _value = 127;
                                    }
                                } else {
                                    _value += (_max / 5);
                                    if (_value > 127) {
                                        _value = 127;
                                    }
                                }
                            }
                            _tone.fBuffer[x++] = (byte) _value;
                        } else if (aBitsPerSample == 16) {
                            if (_value != 0) {
                                if (_value > 0) {
                                    _value -= (_max / 5);
                                    if (_value < 0) {
                                        _value = 0;
                                    }
                                } else {
                                    _value += (_max / 5);
                                    if (_value > 0) {
                                        _value = 0;
                                    }
                                }
                            }
                            // With no sound before it, _value is already at the silent level and
                            // these bytes are just silence.
                            _tone.fBuffer[x++] = (byte) (_value & 0xFF);
                            _tone.fBuffer[x++] = (byte) ((_value & 0xFF00) >> 8);
                        }

                    }
                }
                // Switches between sound and silence, so odd positions in the duration list are
                // always sound.
                y = 1 - y;
            }
        }
        return _tone;
    }
}
