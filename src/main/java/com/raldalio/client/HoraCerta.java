/*
 * Keeps the offset between server time and the device clock so a corrected current time can be
 * computed and formatted. The pair is loaded from DB's horacerta row into static fields, so all
 * instances share the values of the latest constructor run. get() adds device time elapsed since
 * saving to the server value, and get(pattern, timestamp) formats that or a given millisecond
 * value.
 */
package com.raldalio.client;

import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class HoraCerta {

    static protected long server_timestamp = 0;
    static protected long local_timestamp = 0;
    static protected long time = 0;

    protected DB db;

    public HoraCerta() {

        try {

            // Uses the Context-free DB constructor; a failure there, or a null row from
            // getHoraCerta, lands in the catch and leaves the static fields as they were.
            db = new DB();
            JSONObject data = db.getHoraCerta();

            //  timestamp local no momento em que a hora do servidor foi gravada

            local_timestamp = ((!data.isNull("local") && data.getLong("local") > 0) ? data.getLong("local") : 0);

            //  timestamp informado pelo servidor
            server_timestamp = ((!data.isNull("server") && data.getLong("server") > 0) ? data.getLong("server") : 0);

            // A pair with either side zero or missing is dropped entirely, so get() reports no
            // time.
            if (local_timestamp == 0 || server_timestamp == 0) {
                local_timestamp = 0;
                server_timestamp = 0;
            }

        }catch(Exception e){ Log.out("ERROR DB HoraCerta: não conectado: "+e.getMessage()); }

    }

    protected static Handler handler = new Handler();

    public String get(){

        String timestamp=null;

        if ( server_timestamp>0 ) {

                // Server 5000, local 2000 and clock 2600 give "5600".
                timestamp = String.valueOf( server_timestamp + (System.currentTimeMillis()-local_timestamp) ) ;
                
        }

        return timestamp;

    }

    public String get(String pattern){
        return get(pattern,null);
    }

    /**
     * A null timestamp means the current corrected time, and zero or negative returns null. "data"
     * returns the raw pair as "server:local". An unknown pattern gives null, and so does any other
     * pattern while no server time is stored.
     */
    public String get(String pattern,Long timestamp){

        String timeret=null;

        if ( timestamp==null ){
            String now=this.get();
            // Without a server time the timestamp is 0, so each formatting pattern returns null
            // while "data" still gives "0:0".
            timestamp=(now==null ? 0L : Long.valueOf(now));
        }else if (timestamp<=0){
            return null;
        }

        if (pattern.equalsIgnoreCase("data")){
            timeret = (server_timestamp+":"+local_timestamp);
        }else{
            if (timestamp>0){

                try {

                    // All formatting uses the device's default time zone.
                    Calendar calendar = Calendar.getInstance();

                    calendar.setTimeInMillis(timestamp);

                    if (pattern.equalsIgnoreCase("week")) {

                        // Calendar numbers days from 1 for Sunday to 7 for Saturday.
                        timeret = String.valueOf( calendar.get(Calendar.DAY_OF_WEEK) );

                    } else if (pattern.equalsIgnoreCase("date")) {

                        SimpleDateFormat formatador_date = new SimpleDateFormat("yyyy-MM-dd");
                        timeret = formatador_date.format(calendar.getTime());

                    } else if (pattern.equalsIgnoreCase("time")) {

                        SimpleDateFormat formatador_hour = new SimpleDateFormat("HH:mm:ss");
                        timeret = formatador_hour.format(calendar.getTime());

                    }else if (pattern.equalsIgnoreCase("datetime")){

                        SimpleDateFormat formatador_datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        timeret = formatador_datetime.format(calendar.getTime());

                    }else if (pattern.equalsIgnoreCase("format")) {

                        String mes[] = {"janeiro", "fevereiro", "março", "abril", "maio", "junho", "julho", "agosto", "setembro", "outubro", "novembro", "dezembro"};

                        SimpleDateFormat formatador_day = new SimpleDateFormat("dd");
                        SimpleDateFormat formatador_month = new SimpleDateFormat("M");
                        SimpleDateFormat formatador_year = new SimpleDateFormat("yyyy");

                        // The month number minus one indexes the Portuguese month array, so day 5
                        // of month 3 reads "05 de março de" followed by the year.
                        timeret = formatador_day.format(calendar.getTime()) + " de " + mes[Integer.parseInt(formatador_month.format(calendar.getTime())) - 1] + " de " + formatador_year.format(calendar.getTime());

                    }
                    
                }catch (Exception e){  Log.out("ERROR HoraCerta: "+e.getMessage()); }

            }

        }

        return timeret;
    }

}
