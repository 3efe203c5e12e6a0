/*
 * Stores the client's settings and a server clock reference in the SQLite file raldalio.db, schema
 * version 1, with one table for device configuration and one for time. Each setter first reads the
 * current row, then updates that row by id or inserts a new one. Getters return JSON objects with
 * string values, or null when no row exists. Every method opens and closes its own database
 * handle.
 */
package com.raldalio.client;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB extends SQLiteOpenHelper {

    public static final String DATABASE_NAME="raldalio.db";//define o nome do banco de dados

    /**
     * Builds the helper without a Context by fetching the running Application through reflection
     * on ActivityThread.currentApplication; a reflection failure propagates as the declared
     * Exception.
     */
    public DB() throws Exception {
        super((Application)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null, (Object[])null), DATABASE_NAME, null, 1);
    }
    public DB(Context context) {
        super(context,DATABASE_NAME,null,1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.CreateTableConfigs(db);
        this.CreateTableHoraCerta(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void CreateTableConfigs(SQLiteDatabase db){
        db.execSQL("CREATE TABLE configs (id integer primary key,cid integer,sid integer,security_key varchar(32),tela varchar(32))");
    }
    public void CreateTableHoraCerta(SQLiteDatabase db){
        db.execSQL("CREATE TABLE horacerta (id integer primary key,server TIMESTAMP,local TIMESTAMP)");
    }

	
	/**
	 * A row from getConfigs is updated by its id, while null, meaning no row, leads to an insert,
	 * so writes made here keep a single row. The result is false only when the update throws.
	 */
	public boolean setConfigs(String cid,String sid,String security_key,String tela){
		JSONObject db = getConfigs(); SQLiteDatabase database = this.getWritableDatabase(); ContentValues contentValue = new ContentValues();

        contentValue.put("cid", cid); contentValue.put("sid", sid); contentValue.put("security_key", security_key); contentValue.put("tela", tela);

		if (db!=null){ try{ database.update("configs", contentValue, "id = ? ", new String[] { db.getString("id") });}catch (Exception e){ return false; }		
		}else{ database.insert("configs", null, contentValue); }

        if (database.isOpen()) { database.close(); }
		
		return true;
	}

    public JSONArray getFields(String table){
        SQLiteDatabase database=this.getReadableDatabase();
        Cursor cursor=database.rawQuery("PRAGMA TABLE_INFO("+table+")",null);
        JSONArray fields=new JSONArray();

        while(cursor.moveToNext()){
            try{ fields.put(cursor.getString(1)); }catch(Exception e){}
        }
		
        if (!cursor.isClosed())  { cursor.close(); }
		
		if (database.isOpen())  { database.close(); }
		
		return fields;
	}
	
	
	public JSONObject getConfigs() {
	    SQLiteDatabase database=this.getReadableDatabase();
	    JSONObject db=null;
        Cursor cursor=database.rawQuery("SELECT * FROM configs LIMIT 1",null);
		// On an empty table moveToFirst fails, the first getString throws and the catch leaves db
		// null, which is how setConfigs detects that nothing was saved.
		cursor.moveToFirst();
		JSONObject configs = new JSONObject(); 
		try{
			configs.put("id",cursor.getString(cursor.getColumnIndex("id")));
			configs.put("cid",cursor.getString(cursor.getColumnIndex("cid")));
			configs.put("sid",cursor.getString(cursor.getColumnIndex("sid")));
			configs.put("security_key",cursor.getString(cursor.getColumnIndex("security_key")));			
			configs.put("tela",cursor.getString(cursor.getColumnIndex("tela")));
			db=configs;
		}catch(Exception e){ }
		
		if (!cursor.isClosed())  { cursor.close(); }
        if (database.isOpen()) { database.close(); }
		
		return db;
	}

    public boolean setHoraCerta(long server) {
        JSONObject db=this.getHoraCerta(); SQLiteDatabase database = this.getWritableDatabase(); ContentValues contentValue = new ContentValues();

        // The server time arrives in seconds and is stored in milliseconds next to the device
        // clock at saving time, e.g. 1000 s becomes 1000000.
        contentValue.put("server", (server*1000)); contentValue.put("local", (System.currentTimeMillis()));

        if (db!=null){ try{ database.update("horacerta", contentValue, "id = ? ", new String[] { db.getString("id") });}catch (Exception e){ return false; }
        }else{ database.insert("horacerta", null, contentValue); }

        if (database.isOpen()) { database.close(); }

        return true;
    }

    public JSONObject getHoraCerta() {
        JSONObject horacerta=new JSONObject();

        SQLiteDatabase database=this.getReadableDatabase(); Cursor cursor=null;
        // If the query throws, the table is created and cursor stays null, so an empty object is
        // returned; an existing but empty table makes getString throw and returns null instead.
        try{ cursor=database.rawQuery("SELECT * FROM horacerta LIMIT 1",null); cursor.moveToFirst(); }catch (Exception e){ CreateTableHoraCerta(database); }

        if (cursor!=null){
            try {
                horacerta.put("id", cursor.getString(cursor.getColumnIndex("id")));
                horacerta.put("server", cursor.getString(cursor.getColumnIndex("server")));
                horacerta.put("local", cursor.getString(cursor.getColumnIndex("local")));
                // Corrected time is the stored server value plus device time elapsed since saving:
                // server 1000000, local 900000, now 905000 gives 1005000.
                horacerta.put("horacerta",String.valueOf(( cursor.getLong(cursor.getColumnIndex("server")) + (System.currentTimeMillis()-cursor.getLong(cursor.getColumnIndex("local"))) )));
            } catch (Exception e) {
                horacerta=null;
            }

            if (!cursor.isClosed()) { cursor.close(); }
        }

        if (database.isOpen()) { database.close(); }

        return horacerta;
    }

    public Long HoraCerta(){
        Long horacerta=null;

        JSONObject data=this.getHoraCerta();

        // Null results both when no row exists and when the table was just created, since that
        // empty object has no horacerta key.
        if (data!=null && !data.isNull("horacerta")) { try { horacerta=data.getLong("horacerta"); } catch (JSONException e) { Log.out("Hora Errada: "+e.getMessage()); } }

        return horacerta;
    }
	
	public JSONObject getScreen() {
	    SQLiteDatabase database=this.getReadableDatabase();
        Cursor cursor=database.rawQuery("SELECT tela FROM configs LIMIT 1",null);
		cursor.moveToFirst();

        JSONObject json=new JSONObject();
        JSONObject tela=null;
		
		try{
			
			String t=cursor.getString(cursor.getColumnIndex("tela"));
			
			// The tela value holds five x-separated fields taken in order as w, h, d, dx and dy,
			// e.g. "1920x1080x320.0x400.0x400.0"; further fields are ignored.
			String[] parts=t.split("x");
			
			json.put("w",parts[0]);
			json.put("h",parts[1]);
			json.put("d",parts[2]);
			json.put("dx",parts[3]);
			json.put("dy",parts[4]);
			
			tela=json;
	
		}catch(Exception e){ 
			try {
				json.put("w","1280");
				json.put("h", "720"); 
				json.put("d","0");
				json.put("dx","0");
				json.put("dy","0");	
				
				tela=json;
			} catch (Exception e1) { }	
		}
		
		if (!cursor.isClosed())  { cursor.close(); }
        if (database.isOpen()) { database.close(); }

		return tela;
	}

	public void clear(){
	    SQLiteDatabase database=this.getReadableDatabase();
        // Deletes every configs row with a positive id, which covers ids SQLite assigns on insert,
        // so the next setConfigs inserts again; horacerta is kept.
        try{ database.execSQL("DELETE FROM configs WHERE id>0"); }catch(Exception e){}
        if (database.isOpen()) { database.close(); }
	}
	
}
