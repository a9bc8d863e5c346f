/*
 * An Android activity that edits the XML logging configuration at /data/logs/LogConfig and starts
 * or stops logging through system properties. onCreate builds spinners for the main, radio, system
 * and events logcat buffers, plus check boxes for klogd, DumpSystemInfo and binary events.
 * Restore_Last_Configuration then parses the XML with dom4j and selects each stored value, seeding
 * the file from a default XML first when it is missing. The start/stop button flips bLogEnabled,
 * and SaveCurrentConfig writes every control back into the same document, checks free space and
 * rewrites the file; the logging service is then started or stopped and the controls locked or
 * unlocked. GetDomElement and GetSubElement find elements by their name attribute for both the
 * read and the write path, so both depend on the same program/arg/param layout.
 */
package com.ralneza.DbgCfgTool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class logger_config extends Activity {

    /**
     * Log tag shared by every message this class writes, including the static helpers used without
     * an activity instance.
     */
    private static final String TAG          = "DbgCfgTool";
    /**
     * The only message code the handler acts on; checkThread posts it with a Boolean that the
     * handler passes to setUI.
     */
    private final int UPDATE_GUI      = 1;

    /**
     * Log directories; each ends in a slash because file names such as alog_radio are appended
     * directly. The two storage paths are computed once, when the class loads, from
     * GetStoragePath.
     */
    static final String DATA_PATH    = "/data/logs/";
    static final String SDCARD_PATH  = GetStoragePath.getInternalStorageMedia0()+"/logs/";
    private static final String EXTERNAL_SDCARD_PATH = GetStoragePath.sysGetenv_exStorage+"/logs/";

    /**
     * The live config, read when the screen opens and rewritten on save. It always sits under
     * DATA_PATH, whichever directory the log files themselves are written to.
     */
    public static final String log_config  = DATA_PATH+"LogConfig";

    /**
     * Mirrors the Enable param of the logcat_radio program: true while logging is meant to run.
     * The controls are editable only while it is false, and SaveCurrentConfig copies it into every
     * buffer's Enable param and into the LoggerConfig element.
     */
    boolean bLogEnabled = false;

    CheckBox checkboxEventsBinaryEnable, checkboxKlogdEnable;
    CheckBox checkEnableDumpsysteminfo, checkStopLoggingMemLow;
    Button btnReadDefault, btnSaveConfig, b3;

    private Context mContext;

    /**
     * Choice lists for the spinners; the selected string itself is written into the XML. Sizes are
     * compared with free space counted in KB, and file_size_sd adds Unlimited, which skips that
     * check. filter holds logcat priority letters, stored as "*:" plus the letter, and
     * log_output_format holds logcat -v format names.
     */
    private static final String         [] file_size                 = { "300", "1024", "2048", "4096", "8192", "102400" };
    private static final String         [] file_size_sd              = { "300", "1024", "2048", "4096", "8192", "102400", "Unlimited" };
    private static final String         [] rotate_file_count         = { "1", "2", "3", "4", "5", "6", "10", "20", "40", "80", "160", "320"};
    private static final String         [] log_output_format         = { "brief","process","tag","thread","threadtime","raw","time","long"};
    private static final String         [] filter                    = { "V", "D", "I", "W", "E", "F", "S" };
    /**
     * Holds a single entry, so the destination spinner can only report this string, and
     * SaveCurrentConfig takes its DATA_PATH branch.
     */
    private static final String         [] file_destination          = { "Internal Memeory", };

    Spinner   sDestination;

    Spinner   main_sFileSize;
    /**
     * Each buffer's file-size spinner is backed by its own ArrayList copied from file_size_sd, not
     * by the fixed array that setSpinner uses.
     */
    List<String>         mainSpinerList ;
    ArrayAdapter<String> mainSpinerAA;
    Spinner   main_sRotateFileCount;
    Spinner   main_sLogOutputFormat;
    Spinner   main_sFilter;

    Spinner   radio_sFileSize;
    List<String>         radioSpinerList ;
    ArrayAdapter<String> radioSpinerAA;
    Spinner   radio_sRotateFileCount;
    Spinner   radio_sLogOutputFormat;
    Spinner   radio_sFilter;

    Spinner   system_sFileSize;
    List<String>         systemSpinerList ;
    ArrayAdapter<String> systemSpinerAA;
    Spinner   system_sRotateFileCount;
    Spinner   system_sLogOutputFormat;
    Spinner   system_sFilter;

    Spinner   events_sFileSize;
    List<String>         eventsSpinerList ;
    ArrayAdapter<String> eventsSpinerAA;
    Spinner   events_sRotateFileCount;
    Spinner   events_sLogOutputFormat;
    Spinner   events_sFilter;

    /**
     * Created on the thread that builds the activity, so checkThread can hand UI changes over to
     * it instead of touching views from its own thread. Codes other than UPDATE_GUI are ignored.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
                case UPDATE_GUI:
                    // msg.obj must hold a Boolean; anything else fails this cast.
                    boolean enable = (Boolean) msg.obj;
                    setUI(enable);
                    break;
                default:
                    break;
            };
        };
    };

    /**
     * Finds the spinner by view id and attaches an adapter over option, using the platform's
     * simple item layouts. The incoming spinner argument is overwritten before use, so callers
     * must store the returned reference, as onCreate does for every spinner.
     */
    private Spinner setSpinner(Spinner spinner, int view_id, final String[] option){
        spinner = (Spinner)findViewById(view_id);
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, option);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(aa);

        return spinner;
    }

    /**
     * Returns the index of DB_Str in size, or 0 (the first entry) when nothing matches, including
     * when DB_Str is null. Callers pass this index straight to Spinner.setSelection.
     */
    private int LastTimeSelected(String DB_Str, String[] size){
        int i;
        for(i = 0; i <size.length; i++){
            try{
                if(DB_Str.equals(size[i])){
                    break;
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return i < size.length ? i : 0;
    }

    /**
     * Runs the XPath Name over the whole document and returns the first matching element whose
     * name attribute equals tag, or null when none matches. Callers hand the result straight to
     * GetSubElement, so a missing program element throws there and ends the surrounding try block.
     */
    static Element GetDomElement(Document doc, String Name, String tag) {
        Element Tmp_element, return_element = null;
        
        for (Object Tmp_objele : doc.selectNodes(Name)) {
            Tmp_element = (Element) Tmp_objele;
            String Att_Value = Tmp_element.valueOf("@name");
            if (Att_Value.equals(tag)) {
                return_element = Tmp_element;
                break;
            }
        }
        return return_element;
    }

    /**
     * The same lookup restricted to direct children of element called Name, for example the param
     * named value under the arg named Size. It returns null when no child matches; element must
     * not be null, since elementIterator is called on it.
     */
    static Element GetSubElement(Element element, String Name, String tag) {
        Element Tmp_element, return_element = null;
        Iterator iter = null;
        
        iter = element.elementIterator(Name);
        while (iter.hasNext()) {
            Tmp_element = (Element) iter.next();
            
            String Att_Value = Tmp_element.valueOf("@name");
            if (Att_Value.equals(tag)) {
                return_element = Tmp_element;
                break;
            }
        }
        return return_element;
    }

    /**
     * Opens the live config and throws FileNotFoundException when it does not exist yet.
     * Restore_Last_Configuration and SaveCurrentConfig catch that case, seed the file from
     * defaults and retry once. The caller owns the stream.
     */
    static FileInputStream getConfigInputStream() throws Exception {
        return new FileInputStream(log_config);
    }

    /**
     * Copies the packaged DefaultDbgConfig.xml asset byte for byte over log_config in 1 KB chunks,
     * truncating any existing file. Errors are logged and swallowed, so a caller that reopens the
     * file afterwards can still fail and must handle that itself.
     */
    private void CopyDefaultConfig(Context context){
        File save = new File(log_config);
        try (InputStream inStream = context.getAssets().open("DefaultDbgConfig.xml");
                OutputStream outStream = new FileOutputStream(save)) {
            byte[] buffer = new byte[1024];
            int length;
            while ( (length = inStream.read(buffer)) > 0){
                outStream.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            // This branch also covers a missing /data/logs directory, because FileOutputStream
            // cannot create parent directories.
            e.printStackTrace();
            Log.d(TAG, "FileNotFoundException occurred when copy default config...");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds log_config from the device's variant default under /system/etc when that file exists,
     * otherwise from the packaged asset. Either way the current config is overwritten, so all
     * saved settings are replaced. A non-numeric property value makes getDefaultXmlPath throw, and
     * that exception passes up to the caller.
     */
    private void CopyDefaultXmlFile(){

        Log.i(TAG, "Copy default setting from DefaultDbgConfig.xml");

        String path = getDefaultXmlPath();
        File file = new File(path);
        if( file != null && file.exists()){
            Utils.copyFile(path, log_config);
        }
        else{
            CopyDefaultConfig(this);
            Log.e(TAG, "copy default config from local...");
        }
    }

    /**
     * Backs the Read Default confirmation: overwrite the config with defaults, then reload every
     * control from it. The reload also applies the default Enable flag, so this restarts or stops
     * logging to match the default file.
     */
    private void ReadFactoryDefault(){
        CopyDefaultXmlFile();

        Restore_Last_Configuration();
    }

    /**
     * Parses log_config and selects each stored value in its control, program by program: radio,
     * main, system, events, klogd, DumpSystemInfo. A missing arg is skipped, but a missing program
     * or param throws, and the single outer catch then abandons every later control, which keeps
     * its previous selection. It must run after onCreate has created every control it touches.
     */
    private void Restore_Last_Configuration() {
        FileInputStream loggerConfigFile;
        try {
            // If the config does not exist yet, it is seeded from defaults and opened again; a
            // second failure goes to the outer catch.
            try {
                loggerConfigFile = getConfigInputStream();
            } catch (FileNotFoundException e) {
                CopyDefaultXmlFile();
                loggerConfigFile = getConfigInputStream();
            }

            Document document = new SAXReader().read(loggerConfigFile);
            Element program;
            Element arg, tParam;
            String tagValue;
            int find;
            //get radio value

            program = GetDomElement(document, "//program", "logcat_radio");
            // status
            arg = GetSubElement(program, "arg", "Enable");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
                // Only the exact text "1" counts as enabled; anything else, including text padded
                // with whitespace, reads as off.
                bLogEnabled = tParam.getText().equals("1") ? true : false;
                // The controls are locked while logging runs, so setUI receives the negation of
                // the flag.
                setUI(!bLogEnabled);
                //start / stop log
                if (bLogEnabled) {
                    // Opening the screen therefore restarts logging when the file says enabled,
                    // and sends the stop request otherwise, whether or not logging was running.
                    restartLogging(mContext);
                }
                else {
                    stopLogging(mContext);
                }
            }
            // rotate file count
            arg = GetSubElement(program, "arg", "RotateCnt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                // A value not in the list selects index 0. For example, a stored RotateCnt of "7"
                // shows as "1".
                find = LastTimeSelected(tagValue, rotate_file_count);
                radio_sRotateFileCount.setSelection(find);
            }
            // format
            arg = GetSubElement(program, "arg", "MsgFmt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                find = LastTimeSelected(tagValue, log_output_format);
                radio_sLogOutputFormat.setSelection(find);
            }
            // filter
            arg = GetSubElement(program, "arg", "Filter");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                // A stored filter looks like "*:W"; dropping the first two characters leaves "W",
                // index 3 in filter. A value shorter than two characters throws here and ends the
                // restore.
                tagValue = tagValue.substring(2);
                find = LastTimeSelected(tagValue, filter);
                radio_sFilter.setSelection(find);
            }
            // file
            arg = GetSubElement(program, "arg", "File");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                // Destination index 1 or 2 is chosen when the stored path contains the internal or
                // external SD path and file_destination holds that entry; it holds only one, so
                // any stored path shows the first.
                if (tParam.getStringValue().indexOf(SDCARD_PATH) >= 0 && file_destination.length > 1) {
                    sDestination.setSelection(1);
                }
                else if (tParam.getStringValue().indexOf(EXTERNAL_SDCARD_PATH) >= 0 && file_destination.length > 2) {
                    sDestination.setSelection(2);
                }
                else {
                    sDestination.setSelection(0);
                }
                tParam.getText().equals(DATA_PATH + "alog_radio");
            }
            // size
            arg = GetSubElement(program, "arg", "Size");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getText();
                // Sizes are matched against file_size_sd, the same array the size spinners' lists
                // are copied from, so a stored "Unlimited" selects index 6, the last entry.
                find = LastTimeSelected(tagValue, file_size_sd);
                radio_sFileSize.setSelection(find);
            }
            //get main value
            program = GetDomElement(document, "//program", "logcat_main");
            // status
            arg = GetSubElement(program, "arg", "Enable");
            // Only the radio program's Enable param sets bLogEnabled and the lock state; the other
            // buffers' Enable params are looked up without changing any control.
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
            }
            // rotate file count
            arg = GetSubElement(program, "arg", "RotateCnt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                find = LastTimeSelected(tagValue, rotate_file_count);
                main_sRotateFileCount.setSelection(find);
            }
            // format
            arg = GetSubElement(program, "arg", "MsgFmt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                find = LastTimeSelected(tagValue, log_output_format);
                main_sLogOutputFormat.setSelection(find);
            }
            // filter
            arg = GetSubElement(program, "arg", "Filter");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                tagValue = tagValue.substring(2);
                find = LastTimeSelected(tagValue, filter);
                main_sFilter.setSelection(find);
            }
            // file
            arg = GetSubElement(program, "arg", "File");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.getText().equals(DATA_PATH + "/alog");
            }

            // size
            arg = GetSubElement(program, "arg", "Size");
            if (arg != null) {
                // get value
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getText();
                find = LastTimeSelected(tagValue, file_size_sd);
                main_sFileSize.setSelection(find);
            }
            
            //get system value
            program = GetDomElement(document, "//program", "logcat_system");
            // status
            arg = GetSubElement(program, "arg", "Enable");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
            }
            // rotate file count
            arg = GetSubElement(program, "arg", "RotateCnt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                find = LastTimeSelected(tagValue, rotate_file_count);
                system_sRotateFileCount.setSelection(find);
            }
            // format
            arg = GetSubElement(program, "arg", "MsgFmt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                find = LastTimeSelected(tagValue, log_output_format);
                system_sLogOutputFormat.setSelection(find);
            }
            // filter
            arg = GetSubElement(program, "arg", "Filter");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                tagValue = tagValue.substring(2);
                find = LastTimeSelected(tagValue, filter);
                system_sFilter.setSelection(find);
            }
            // file
            arg = GetSubElement(program, "arg", "File");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.getText().equals(DATA_PATH + "alog_system");
            }

            // size
            arg = GetSubElement(program, "arg", "Size");
            if (arg != null) {
                // get value
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getText();
                find = LastTimeSelected(tagValue, file_size_sd);
                system_sFileSize.setSelection(find);
            }
            // get event value
            program = GetDomElement(document, "//program", "logcat_events");
            // status
            arg = GetSubElement(program, "arg", "Enable");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
            }
            // rotate file count
            arg = GetSubElement(program, "arg", "RotateCnt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                find = LastTimeSelected(tagValue, rotate_file_count);
                events_sRotateFileCount.setSelection(find);
            }
            // format
            arg = GetSubElement(program, "arg", "MsgFmt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                find = LastTimeSelected(tagValue, log_output_format);
                events_sLogOutputFormat.setSelection(find);
            }

            // binary
            arg = GetSubElement(program, "arg", "Binary");
            // Binary exists only under the events program; its param is named Enable rather than
            // value, and "1" ticks the check box.
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
                boolean checked = tParam.getText().equals("1") ? true : false;
                checkboxEventsBinaryEnable.setChecked(checked);
            }

            // filter
            arg = GetSubElement(program, "arg", "Filter");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getStringValue();
                tagValue = tagValue.substring(2);
                find = LastTimeSelected(tagValue, filter);
                events_sFilter.setSelection(find);
            }
            // file
            arg = GetSubElement(program, "arg", "File");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.getText().equals(DATA_PATH + "alog_events");
            }
            // size
            arg = GetSubElement(program, "arg", "Size");
            if (arg != null) {
                // get value
                tParam = GetSubElement(arg, "param", "value");
                tagValue = tParam.getText();
                find = LastTimeSelected(tagValue, file_size_sd);
                events_sFileSize.setSelection(find);
            }
            // get klogd enable
            program = GetDomElement(document, "//program", "klogd");
            // status
            arg = GetSubElement(program, "arg", "Enable");
            // klogd and DumpSystemInfo have only an Enable switch, each mapped to one check box.
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
                boolean checked = tParam.getText().equals("1") ? true : false;
                checkboxKlogdEnable.setChecked(checked);
            }
            //get DumpSystemInfo value
            program = GetDomElement(document, "//program", "DumpSystemInfo");
            // enable
            arg = GetSubElement(program, "arg", "Enable");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
                boolean checked = tParam.getText().equals("1")? true : false;
                checkEnableDumpsysteminfo.setChecked(checked);
            }
            loggerConfigFile.close();
        } catch (Exception e) {            
            e.printStackTrace();
        }
    }

    /**
     * Writes every control into the parsed config and saves it. It returns true on success, and
     * false when parsing fails, a lookup throws or free space is short. Call it after bLogEnabled
     * already holds the new state, because that flag goes into each Enable param and decides
     * whether the space check runs. On false the file keeps its previous contents, or the default
     * copy made when it was missing, because writeConfig is the last step.
     */
    private boolean SaveCurrentConfig() {

        // Fallback paths for the space check when a program has no File arg. When it has one, each
        // is replaced by the chosen directory plus the same file name.
        String mainPath = new String(DATA_PATH+"alog");
        String radioPath = new String(DATA_PATH+"alog_radio");
        String systemPath = new String(DATA_PATH+"alog_system");
        String eventPath = new String(DATA_PATH+"alog_events");
        FileInputStream input = null;
        try {
            try {
                input = getConfigInputStream();
            } catch (FileNotFoundException e) {
                CopyDefaultXmlFile();
                input = getConfigInputStream();
            }
            SAXReader saxReader = new SAXReader();
            Document document = saxReader.read(input);

            Element program;
            Element arg, tParam;
            String tmpStr;

            // Maps the destination label to a directory. The spinner offers only the
            // file_destination entry, which matches neither SD label, so the last branch applies
            // and logs go to DATA_PATH.
            String path = sDestination.getSelectedItem().toString();
            if(path.equals("Internal SD card")){
                path = SDCARD_PATH;
                // A missing folder is created and opened to all users for read, write and
                // traverse, because the false second argument applies each permission to everyone,
                // not just the owner.
                File folder = new File(SDCARD_PATH);
                if(!folder.exists()){
                    boolean create = folder.mkdirs();
                    folder.setReadable(true, false);
                    folder.setWritable(true, false);
                    folder.setExecutable(true, false);
                    Log.e(TAG, "make folder internal SD card folder result:"+create+"...");
                }
            }
            else if(path.equals("External SD card")){
                path = EXTERNAL_SDCARD_PATH;
                File folder = new File(EXTERNAL_SDCARD_PATH);
                if(!folder.exists()){
                    boolean create = folder.mkdirs();
                    folder.setReadable(true, false);
                    folder.setWritable(true, false);
                    folder.setExecutable(true, false);
                    Log.e(TAG, "make folder external SD card folder result:"+create+"...");
                }
            }
            else{
                path = DATA_PATH;
                File folder = new File(DATA_PATH);
                if(!folder.exists()){
                    folder.mkdirs();
                    folder.setReadable(true, false);
                    folder.setWritable(true, false);
                    folder.setExecutable(true, false);
                }
            }

            // Dialog 9 is only a note shown when logging is being switched on towards external
            // storage; the save carries on.
            if(bLogEnabled == true && path.equals(EXTERNAL_SDCARD_PATH)){
                showDialog(9);
            }

            // LoggerConfig
            Element LoggerConfig = GetDomElement(document, "//LoggerConfig", "Enable");
            if (LoggerConfig != null) {
                if (bLogEnabled == true)
                    LoggerConfig.setText("1");
                else
                    LoggerConfig.setText("0");
            }
            
            // get radio
            program = GetDomElement(document, "//program", "logcat_radio");
            arg = GetSubElement(program, "arg", "Size");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                // Selected spinner strings are written exactly as listed, so a size of "Unlimited"
                // is stored literally and read back by LastTimeSelected.
                tParam.setText(radio_sFileSize.getSelectedItem().toString());
            }
            // set Enable
            arg = GetSubElement(program, "arg", "Enable");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
                if (bLogEnabled == true)
                    tParam.setText("1");
                else
                    tParam.setText("0");
            }
            // set RotateCnt
            arg = GetSubElement(program, "arg", "RotateCnt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(radio_sRotateFileCount.getSelectedItem().toString());
            }
            // set MsgFmt
            arg = GetSubElement(program, "arg", "MsgFmt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tmpStr = radio_sLogOutputFormat.getSelectedItem().toString();
                tParam.setText(tmpStr);
            }
            // set Filter
            arg = GetSubElement(program, "arg", "Filter");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                // Stored as "*:" plus the level, so W becomes "*:W", the form
                // Restore_Last_Configuration strips back to one letter.
                tParam.setText("*:"+radio_sFilter.getSelectedItem().toString());
            }
            // set File
            arg = GetSubElement(program, "arg", "File");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                // The file name for each buffer is fixed and only the directory follows the
                // destination. The full path is kept so the space check probes the file system
                // that will hold it.
                tParam.setText(path+"alog_radio");
                radioPath = path+"alog_radio";
            }
                        
            // get main
            program = GetDomElement(document, "//program", "logcat_main");
            arg = GetSubElement(program, "arg", "Exe");
            
            // get size and set
            arg = GetSubElement(program, "arg", "Size");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(main_sFileSize.getSelectedItem().toString());
            }
            // set Enable
            arg = GetSubElement(program, "arg", "Enable");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
                if (bLogEnabled == true)
                    tParam.setText("1");
                else
                    tParam.setText("0");
            }
            // set RotateCnt
            arg = GetSubElement(program, "arg", "RotateCnt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(main_sRotateFileCount.getSelectedItem().toString());
            }
            //   set MsgFmt
            arg = GetSubElement(program, "arg", "MsgFmt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(main_sLogOutputFormat.getSelectedItem().toString());
            }
            // set Filter
            arg = GetSubElement(program, "arg", "Filter");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText("*:"+main_sFilter.getSelectedItem().toString());
            }
            // set File
            arg = GetSubElement(program, "arg", "File");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(path+"alog");
                mainPath = path+"alog";
            }
            
            // get system and set
            program = GetDomElement(document, "//program", "logcat_system");
            arg = GetSubElement(program, "arg", "Exe");
            // set Size
            arg = GetSubElement(program, "arg", "Size");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(system_sFileSize.getSelectedItem().toString());
            }
            // set Enable
            arg = GetSubElement(program, "arg", "Enable");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
                if (bLogEnabled == true)
                    tParam.setText("1");
                else
                    tParam.setText("0");
            }
            // set RotateCnt
            arg = GetSubElement(program, "arg", "RotateCnt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(system_sRotateFileCount.getSelectedItem().toString());
            }
            //   set MsgFmt
            arg = GetSubElement(program, "arg", "MsgFmt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(system_sLogOutputFormat.getSelectedItem().toString());
            }
            // set Filter
            arg = GetSubElement(program, "arg", "Filter");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText("*:"+system_sFilter.getSelectedItem().toString());
            }
            // set File
            arg = GetSubElement(program, "arg", "File");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(path+"alog_system");
                systemPath = path+"alog_system";
            }
            
            // get events and set
            program = GetDomElement(document, "//program", "logcat_events");
            arg = GetSubElement(program, "arg", "Exe");
            // set Size
            arg = GetSubElement(program, "arg", "Size");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(events_sFileSize.getSelectedItem().toString());
            }
            // set Enable
            arg = GetSubElement(program, "arg", "Enable");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
                if (bLogEnabled == true)
                    tParam.setText("1");
                else
                    tParam.setText("0");
            }
            // set RotateCnt
            arg = GetSubElement(program, "arg", "RotateCnt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(events_sRotateFileCount.getSelectedItem().toString());
            }
            //   set MsgFmt
            arg = GetSubElement(program, "arg", "MsgFmt");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tmpStr = events_sLogOutputFormat.getSelectedItem().toString();
                tParam.setText(tmpStr);
            }
            // set Binary
            arg = GetSubElement(program, "arg", "Binary");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
                if (checkboxEventsBinaryEnable.isChecked())
                    tParam.setText("1");
                else
                    tParam.setText("0");
            }
            // set Filter
            arg = GetSubElement(program, "arg", "Filter");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText("*:" + events_sFilter.getSelectedItem().toString());
            }
            // set File
            arg = GetSubElement(program, "arg", "File");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "value");
                tParam.setText(path+"alog_events");
                eventPath = path+"alog_events";
            }
            
            // set klogd enable value
            program = GetDomElement(document, "//program", "klogd");
            // set enable
            arg = GetSubElement(program, "arg", "Enable");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
                if (checkboxKlogdEnable.isChecked())
                    tParam.setText("1");
                else
                    tParam.setText("0");
            }
            
            // set DumpSystemInfo enable value
            program = GetDomElement(document, "//program", "DumpSystemInfo");
            // set enable
            arg = GetSubElement(program, "arg", "Enable");
            if (arg != null) {
                tParam = GetSubElement(arg, "param", "Enable");
                if (checkEnableDumpsysteminfo.isChecked())
                    tParam.setText("1");
                else
                    tParam.setText("0");
            }


            // The free-space check runs only when logging is being turned on. It tests one buffer
            // at a time and stops at the first that does not fit, needing size × (RotateCnt + 1)
            // KB. Example: size 1024 with count 3 needs 4096 KB. With 4096-byte blocks and 1000
            // free blocks there are 4096 × 1000 / 1024 = 4000 KB, so 4096 > 4000 shows dialog 3
            // and returns false.
            if(bLogEnabled == true){
                StatFs stat_path = null;
                // The mount to probe is chosen by which directory the buffer's path contains,
                // falling back to /data. Each buffer probes again from its own path, though with
                // one destination every path resolves to the same directory.
                if(radioPath.indexOf(SDCARD_PATH) >= 0){
                    stat_path = new StatFs(SDCARD_PATH);
                }
                else if(radioPath.indexOf(EXTERNAL_SDCARD_PATH) >= 0){
                    stat_path = new StatFs(EXTERNAL_SDCARD_PATH);
                }
                else{
                    stat_path = new StatFs("/data");
                }
                long blocSize = stat_path.getBlockSize();
                long availableBlocks = stat_path.getAvailableBlocks();
                // An Unlimited size has no number to multiply, so that buffer skips the check.
                if( !radio_sFileSize.getSelectedItem().toString().equals("Unlimited")){
                    // The largest choice, 102400 × (320 + 1) = 32,870,400, still fits in an int.
                    Integer requireSize = Integer.valueOf(radio_sFileSize.getSelectedItem().toString()).intValue()*(Integer.valueOf(radio_sRotateFileCount.getSelectedItem().toString()).intValue()+1);
                    // Free bytes divided by 1024 gives KB, the same unit as the size list and
                    // requireSize.
                    long avabSize = ((blocSize*availableBlocks)/1024);
                    if(requireSize > avabSize){
                        Log.e(TAG, "radio alog requireSize "+requireSize.toString()+" KB is too large");
                        // Each buffer has its own dialog: 3 radio, 4 main, 5 system, 6 events.
                        // Returning false leaves the file unwritten, and the start/stop handler
                        // then reverts bLogEnabled and shows dialog 8.
                        showDialog(3);
                        return false;
                    }
                }

                if( !main_sFileSize.getSelectedItem().toString().equals("Unlimited")){
                    stat_path = null;
                    if(mainPath.indexOf(SDCARD_PATH) >= 0){
                        stat_path = new StatFs(SDCARD_PATH);
                    }
                    else if(mainPath.indexOf(EXTERNAL_SDCARD_PATH) >= 0){
                        stat_path = new StatFs(EXTERNAL_SDCARD_PATH);
                    }
                    else{
                        stat_path = new StatFs("/data");
                    }
                    blocSize = stat_path.getBlockSize();
                    availableBlocks = stat_path.getAvailableBlocks();
                    Integer requireSize = Integer.valueOf(main_sFileSize.getSelectedItem().toString()).intValue()*(Integer.valueOf(main_sRotateFileCount.getSelectedItem().toString()).intValue()+1);
                    Log.e(TAG, "blockSize:"+blocSize+";availableBlocks"+availableBlocks+";size:"+String.valueOf((blocSize*availableBlocks)/1024));
                    long avabSize = ((blocSize*availableBlocks)/1024);
                    if(requireSize > avabSize){
                        Log.e(TAG, "main alog requireSize "+requireSize.toString()+" KB is too large");
                        showDialog(4);
                        return false;
                    }
                }

                if( !system_sFileSize.getSelectedItem().toString().equals("Unlimited")){
                    stat_path = null;
                    if(systemPath.indexOf(SDCARD_PATH) >= 0){
                        stat_path = new StatFs(SDCARD_PATH);
                    }
                    else if(systemPath.indexOf(EXTERNAL_SDCARD_PATH) >= 0){
                        stat_path = new StatFs(EXTERNAL_SDCARD_PATH);
                    }
                    else{
                        stat_path = new StatFs("/data");
                    }
                    blocSize = stat_path.getBlockSize();
                    availableBlocks = stat_path.getAvailableBlocks();
                    Integer requireSize = Integer.valueOf(system_sFileSize.getSelectedItem().toString()).intValue()*(Integer.valueOf(system_sRotateFileCount.getSelectedItem().toString()).intValue()+1);
                    long avabSize = ((blocSize*availableBlocks)/1024);
                    if(requireSize > avabSize){
                        Log.e(TAG, "system alog requireSize "+requireSize.toString()+" KB is too large");
                        showDialog(5);
                        return false;
                    }
                }

                if( !events_sFileSize.getSelectedItem().toString().equals("Unlimited")){
                    stat_path = null;
                    if(eventPath.indexOf(SDCARD_PATH) >= 0){
                        stat_path = new StatFs(SDCARD_PATH);
                    }
                    else if(eventPath.indexOf(EXTERNAL_SDCARD_PATH) >= 0){
                        stat_path = new StatFs(EXTERNAL_SDCARD_PATH);
                    }
                    else{
                        stat_path = new StatFs("/data");
                    }
                    blocSize = stat_path.getBlockSize();
                    availableBlocks = stat_path.getAvailableBlocks();
                    Integer requireSize = Integer.valueOf(events_sFileSize.getSelectedItem().toString()).intValue()*(Integer.valueOf(events_sRotateFileCount.getSelectedItem().toString()).intValue()+1);
                    long avabSize = ((blocSize*availableBlocks)/1024);
                    if(requireSize > avabSize){
                        Log.e(TAG, "events alog requireSize "+requireSize.toString()+" KB is too large");
                        showDialog(6);
                        return false;
                    }
                }
            }
            // Reached only when every check that ran has passed; this replaces log_config on disk
            // with the edited document.
            writeConfig(document);
            input.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Serialises the whole document, indented and encoded as ISO-8859-1, over log_config. The
     * writer is closed in finally so output is flushed and the stream released even when write
     * throws, while the exception still reaches the caller.
     */
    static void writeConfig(Document document) throws IOException {
        FileOutputStream fos = new FileOutputStream(log_config);
        
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("ISO-8859-1");
        XMLWriter writer = new XMLWriter(fos, format);
        try {
            writer.write(document);
        } finally {
            writer.close();
        }
    }

    /**
     * Picks the default config under /system/etc from two read-only system properties.
     * ro.config.dbgcfgtool_config values 0 to 3 pick the debug, small debug, release or small
     * release file, and any other number, such as 100, keeps the generic file. A ro.boot.bbox
     * value of 8 picks the _BBS variant. Non-numeric values make Integer.valueOf throw to the
     * caller. The returned file may not exist, which CopyDefaultXmlFile checks before use.
     */
    public static String getDefaultXmlPath(){
        String path = "/system/etc/DefaultDbgConfig.xml";
        int Config = 100;
        int bbox = 64;

        String configString = SystemProperties.get( "ro.config.dbgcfgtool_config", "100" );
        String bboxString = SystemProperties.get( "ro.boot.bbox", "64" );

        Config = Integer.valueOf(configString).intValue();
        bbox = Integer.valueOf(bboxString).intValue();

        switch( Config ){

            case 0:
                if(bbox == 8)
                    path = "/system/etc/DefaultDbgConfig_debug_BBS.xml";
                else
                    path = "/system/etc/DefaultDbgConfig_debug.xml";
                break;
             
            case 1:
                if(bbox == 8)
                    path = "/system/etc/DefaultDbgConfig_small_debug_BBS.xml";
                else
                    path = "/system/etc/DefaultDbgConfig_small_debug.xml";
                break;
             
            case 2:
                if(bbox == 8)
                    path = "/system/etc/DefaultDbgConfig_release_BBS.xml";
                else
                    path = "/system/etc/DefaultDbgConfig_release.xml";
                break;

            case 3:
                if(bbox == 8)
                    path = "/system/etc/DefaultDbgConfig_small_release_BBS.xml";
                else
                    path = "/system/etc/DefaultDbgConfig_small_release.xml";
                break;
            default:
                break;

        };

        return path;
    }

    /**
     * Reads the saved config first. If that fails, the answer comes from the default XML.
     */
    public static boolean isLogEnabled(Context context) {
        // Needs no activity instance, and returns false when neither the saved nor the default
        // file can be opened.
        boolean enabled = false;
        
        try {
            FileInputStream loggerConfigFile = getConfigInputStream();
            enabled = isLogEnabled(context, loggerConfigFile);
        } catch (Exception e) {
            Log.w(TAG, "isLogEnabled()" + e.getMessage());
            try {
                FileInputStream loggerConfigFile = new FileInputStream(getDefaultXmlPath());
                enabled = isLogEnabled(context, loggerConfigFile);
            } catch (Exception ex) {
                Log.w(TAG, "isLogEnabled()#" + ex.getMessage());
            }
        }
        return enabled;
    }

    /**
     * Parses the stream and answers whether logcat_radio's Enable param is exactly "1". A parse
     * error or missing element gives false instead of an exception, so the one-argument overload
     * falls back to the default file only when opening the saved one fails.
     */
    public static boolean isLogEnabled(Context context, FileInputStream loggerConfigFile) {
        try {
            SAXReader saxReader = new SAXReader();
            Document document = saxReader.read(loggerConfigFile);

            Element program;
            program = GetDomElement(document, "//program", "logcat_radio");
            Element radio_arg = GetSubElement(program, "arg", "Enable");
            if (radio_arg != null) {
                Element arg = GetSubElement(radio_arg, "param", "Enable");
                boolean enable = arg.getText().equals("1") ? true : false;
                return enable;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * true makes settings editable and labels btnSaveConfig as start. false locks every control
     * and labels btnSaveConfig as stop.
     */
    private void setUI(boolean enable) {
        if(enable == true){
            // when logging service, "enabled" is false.
            btnSaveConfig.setText(R.string.str_start_logging);
            // The read-default button and every check box and spinner follow the same flag, so no
            // setting can change while logging runs. btnSaveConfig stays enabled either way so
            // logging can still be stopped.
            btnReadDefault.setEnabled(true);
            checkboxKlogdEnable.setEnabled(true);
            checkEnableDumpsysteminfo.setEnabled(true);
            checkboxEventsBinaryEnable.setEnabled(true);
            // set all spinner enables
            sDestination          .setEnabled(true);
            main_sFileSize       .setEnabled(true);
            main_sRotateFileCount.setEnabled(true);
            main_sLogOutputFormat.setEnabled(true);
            main_sFilter         .setEnabled(true);
            radio_sFileSize       .setEnabled(true);
            radio_sRotateFileCount.setEnabled(true);
            radio_sLogOutputFormat.setEnabled(true);
            radio_sFilter         .setEnabled(true);
            system_sFileSize       .setEnabled(true);
            system_sRotateFileCount.setEnabled(true);
            system_sLogOutputFormat.setEnabled(true);
            system_sFilter         .setEnabled(true);
            events_sFileSize       .setEnabled(true);
            events_sRotateFileCount.setEnabled(true);
            events_sLogOutputFormat.setEnabled(true);
            events_sFilter         .setEnabled(true);
        }
        else{
            // when unload logging service, "enabled" is true.
            btnSaveConfig.setText(R.string.str_stop_logging);
            btnReadDefault.setEnabled(false);
            checkboxKlogdEnable.setEnabled(false);
            checkEnableDumpsysteminfo.setEnabled(false);
            checkboxEventsBinaryEnable.setEnabled(false);
            // set all spinner enables
            sDestination          .setEnabled(false);
            main_sFileSize       .setEnabled(false);
            main_sRotateFileCount.setEnabled(false);
            main_sLogOutputFormat.setEnabled(false);
            main_sFilter         .setEnabled(false);
            radio_sFileSize       .setEnabled(false);
            radio_sRotateFileCount.setEnabled(false);
            radio_sLogOutputFormat.setEnabled(false);
            radio_sFilter         .setEnabled(false);
            system_sFileSize       .setEnabled(false);
            system_sRotateFileCount.setEnabled(false);
            system_sLogOutputFormat.setEnabled(false);
            system_sFilter         .setEnabled(false);
            events_sFileSize       .setEnabled(false);
            events_sRotateFileCount.setEnabled(false);
            events_sLogOutputFormat.setEnabled(false);
            events_sFilter         .setEnabled(false);
        }
    }

    /**
     * Counts ps output lines whose text contains process anywhere, so any process whose line
     * includes that text counts, not only exact name matches.
     */
    private static boolean checkProcess( String process, int count ){
        int pid_count = 0;
        BufferedReader bf = null;
        Process proc = null;
        // ps lists every process, run as an argument list with no shell; the lines naming the
        // process are picked out below, as grep would.
        String[] cmd = { "ps", "-A" };
        
        try {
            Runtime runtime = Runtime.getRuntime();
            proc = runtime.exec(cmd);
            bf = new BufferedReader(new InputStreamReader(proc.getInputStream()), 1024*10);
            // skip the header line
            String line = bf.readLine();
            line = bf.readLine();
            String[] sp;
            for(;line != null;){
                // split(" +") on a line that starts with spaces yields an empty first column,
                // which shifts the remaining columns by one.
                sp = line.split(" +");
                if(line.contains(process) && sp[1] != null){
                    // The second column is parsed as a number. A matching line whose second column
                    // is not numeric, or that has only one column, throws, and the catch ends the
                    // scan with the count reached so far.
                    Integer.valueOf(sp[1]).intValue();
                    pid_count++;
                }
                line = bf.readLine();
            }
        } catch (Exception e) {
            Log.e(TAG, "check process error:"+e);
            e.printStackTrace();
        } finally {
            // Ends ps if it is still running and closes its output, the reader's source.
            if (proc != null)
                proc.destroy();
        }
        Log.e(TAG, "Dana:process:"+process+" had "+pid_count+" instances!");
        // True when at least count lines naming the process were read. isLoging and checkThread ask
        // for 4, so fewer than four matching logcat lines means logging is treated as stopped.
        if(pid_count >= count){
            return true;
        }
        else{
            return false;
        }
    }

    public static boolean isLoging() 
    {
        // Uses the same threshold of four logcat lines as checkThread.
        boolean rc = checkProcess("logcat", 4);

        if(rc == false)
            return false;
        else
            return true;
    }

    /**
     * Asks init to run the logcatkill service through the ctl.start property, sets
     * debug.dbgcfgtool.enabled to false and broadcasts the config-change action. It returns at
     * once, without waiting for the service to finish.
     */
    public static void stopLogging(Context context)
    {
        SystemProperties.set("ctl.start", "logcatkill");
        SystemProperties.set( "debug.dbgcfgtool.enabled", "false" );
        context.sendBroadcast(new Intent("com.ralneza.DbgCfgTool.ACTION_LOG_CONFIG_CHANGE"));

    }

    public static void restartLogging(Context context){

        Log.e(TAG, "Stop logging...");
        try{
            stopLogging(context);
            // The pause gives the kill service time to run before the launcher starts. If the
            // sleep is interrupted, the catch logs it and start is skipped, leaving logging
            // stopped.
            Thread.sleep(500);
            startLogging(context);
        }
        catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, "restart logging error:"+e);
        }
    }

    
    /**
     * Starts the loggerlauncher init service, sets debug.dbgcfgtool.enabled to true and broadcasts
     * the same action as stopLogging. The start button calls it only after SaveCurrentConfig has
     * succeeded.
     */
    public static void startLogging(Context context)
    {
        Log.e(TAG, "Start logging...");
        SystemProperties.set("ctl.start", "loggerlauncher");
        SystemProperties.set( "debug.dbgcfgtool.enabled", "true" );
        context.sendBroadcast(new Intent("com.ralneza.DbgCfgTool.ACTION_LOG_CONFIG_CHANGE"));
    }

    /**
     * Sets a persist.sys property to a restart value instead of going through ctl.start. It
     * neither changes debug.dbgcfgtool.enabled nor broadcasts.
     */
    public static void kickOffLogging()
    {
        Log.e(TAG, "Start logging...");
        SystemProperties.set("persist.sys.fih_sysinfodump", "restart_fih_logging");
    }

    /**
     * Waits two seconds, then, if fewer than four logcat lines appear in ps, posts UPDATE_GUI with
     * true so the handler unlocks the controls on the UI thread. It is a single Thread object, and
     * a Thread can be started only once.
     */
    Thread checkThread = new Thread(new Runnable(){
        @Override
        public void run(){
            try{
                Thread.sleep(2000);
                boolean rc = checkProcess("logcat", 4);
                if(rc == false){
                    Message msg = Message.obtain();
                    msg.what = UPDATE_GUI;
                    msg.obj = true;
                    handler.sendMessage(msg);
                }
            }
            catch(Exception e){
                e.printStackTrace();
                Log.e(TAG, "checking thread error:"+e);
            }
        }
    });

    boolean lock = false;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The layout must be set before any findViewById below can find its views.
        setContentView(R.layout.logger_config);
        // Kept for the dialog handlers and the background stop thread, which need this activity as
        // a Context.
        mContext = this;

        // When the if_getlogapk_logging preference is "true", a notice that cannot be dismissed is
        // shown, and its OK button finishes the activity. show does not block, so the setup below
        // still runs behind the dialog.
        if((Utils.getPreference(this, "if_getlogapk_logging").equals("true"))){
            new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.str_get_log_apk)
                .setMessage(R.string.str_getlogapk_logging)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        logger_config.this.finish();
                    }
                })
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The search key is consumed while the notice is up and other keys fall
                        // through; back is already blocked by setCancelable(false).
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_SEARCH: {
                                return true;
                            }
                            default:
                                return false;
                        }
                    }
                }).show();
        }

        checkboxEventsBinaryEnable = (CheckBox)findViewById(R.id.checkBinaryEvent);
        checkboxKlogdEnable        = (CheckBox)findViewById(R.id.checkKlogd);
        checkEnableDumpsysteminfo  = (CheckBox)findViewById(R.id.checkEnableDumpsysteminfo);

        // Both buttons only open a confirmation dialog, 1 for defaults and 2 for start/stop; the
        // work is done in the dialog's OK handler.
        btnReadDefault = (Button) findViewById(R.id.buttonReadDefault);
        btnReadDefault.setOnClickListener(new readDefaultClicker());

        btnSaveConfig = (Button) findViewById(R.id.buttonSaveConfig);
        btnSaveConfig.setOnClickListener(new saveConfigClicker());

        // Every spinner must exist before Restore_Last_Configuration runs, since it selects values
        // in all of them and would abort on a null field.
        sDestination = setSpinner(sDestination, R.id.spinnerFileDestination, file_destination);
        
        ////////////Main
        main_sFileSize          = (Spinner) findViewById(R.id.mainSpinner1);
        mainSpinerList          = new ArrayList<String>();
        for(int i = 0; i < file_size_sd.length; i++)
            mainSpinerList.add(file_size_sd[i]);
        mainSpinerAA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mainSpinerList);
        mainSpinerAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        main_sFileSize.setAdapter(mainSpinerAA);
        main_sRotateFileCount = setSpinner( main_sRotateFileCount, R.id.mainSpinner2, rotate_file_count);
        main_sLogOutputFormat = setSpinner( main_sLogOutputFormat, R.id.mainSpinner3, log_output_format);
        main_sFilter          = setSpinner( main_sFilter, R.id.mainSpinner5, filter);
        ///////////Radio        
        radio_sFileSize          = (Spinner)findViewById(R.id.radioSpinner1);
        radioSpinerList         = new ArrayList<String>();
        for(int i = 0; i < file_size_sd.length; i++)
            radioSpinerList.add(file_size_sd[i]);
        radioSpinerAA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, radioSpinerList);
        radioSpinerAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        radio_sFileSize.setAdapter(radioSpinerAA);
        radio_sRotateFileCount = setSpinner( radio_sRotateFileCount, R.id.radioSpinner2, rotate_file_count);
        radio_sLogOutputFormat = setSpinner( radio_sLogOutputFormat, R.id.radioSpinner3, log_output_format);
        radio_sFilter          = setSpinner( radio_sFilter, R.id.radioSpinner5, filter);
        ///////////System
        system_sFileSize          = (Spinner)findViewById(R.id.systemSpinner1);
        systemSpinerList         = new ArrayList<String>();
        for(int i = 0; i < file_size_sd.length; i++)
            systemSpinerList.add(file_size_sd[i]);
        systemSpinerAA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, systemSpinerList);
        systemSpinerAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        system_sFileSize.setAdapter(systemSpinerAA);
        system_sRotateFileCount = setSpinner( system_sRotateFileCount, R.id.systemSpinner2, rotate_file_count);
        system_sLogOutputFormat = setSpinner( system_sLogOutputFormat, R.id.systemSpinner3, log_output_format);
        system_sFilter          = setSpinner( system_sFilter, R.id.systemSpinner5, filter);
        ///////////Events
        events_sFileSize          = (Spinner)findViewById(R.id.eventsSpinner1);
        eventsSpinerList         = new ArrayList<String>();
        for(int i = 0; i < file_size_sd.length; i++)
            eventsSpinerList.add(file_size_sd[i]);
        eventsSpinerAA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, eventsSpinerList);
        eventsSpinerAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        events_sFileSize.setAdapter(eventsSpinerAA);
        events_sRotateFileCount = setSpinner( events_sRotateFileCount, R.id.eventsSpinner2, rotate_file_count);
        events_sLogOutputFormat = setSpinner( events_sLogOutputFormat, R.id.eventsSpinner3, log_output_format);
        events_sFilter          = setSpinner( events_sFilter, R.id.eventsSpinner5, filter);

        // Picking a destination has no immediate effect; SaveCurrentConfig reads the choice when
        // the configuration is saved.
        sDestination.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(android.widget.AdapterView<?> arg0, View arg1, int position, long id) {
                }
                public void onNothingSelected(android.widget.AdapterView<?> arg0) {
                }
        });

        // Loading the saved state last also applies its Enable flag, so opening the screen
        // restarts or stops logging and sets the lock state to match.
        Restore_Last_Configuration();
    }

    class readDefaultClicker implements View.OnClickListener {
        public void onClick(View v) {
            showDialog(1);
        }
    }

    class saveConfigClicker implements View.OnClickListener {
        public void onClick(View v) {
            showDialog(2);
        }
    }

    /**
     * Builds each dialog the first time showDialog asks for its id, and the activity reuses that
     * instance afterwards. Ids are 1 confirm defaults, 2 confirm start or stop, 3 to 6 too little
     * space for radio, main, system and events, 7 reboot, 8 save failed, and 9 external storage
     * note. Any other id yields null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
         switch (id) {
         case 1:            //OK/Cancel for Read Default
            dialog = new AlertDialog.Builder(this)
                  .setIcon(R.drawable.alert_dialog_icon)
                  .setTitle(R.string.okcancel_4_readdefault)
                  .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                            ReadFactoryDefault();
                       }
                  })
                  .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                       }
                  })
                  .create();
            return dialog;
         case 2:                //OK/Cancel for Change Logging Status
            dialog = new AlertDialog.Builder(this)
                  .setIcon(R.drawable.alert_dialog_icon)
                  .setTitle(R.string.okcancel_4_change_logging)
                  .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                           // The flag is flipped before saving because SaveCurrentConfig writes it
                           // to the file and runs the space check only when turning on. On failure
                           // it is flipped back so memory matches the file, and dialog 8 follows
                           // any space dialog already shown.
                           bLogEnabled = !bLogEnabled;
                           // save
                           if (!SaveCurrentConfig()) {
                               bLogEnabled = !bLogEnabled;
                               showDialog(8);
                               return ;
                           }
                           Log.e(TAG, "current log status:"+bLogEnabled);

                            // Stopping runs off the UI thread, while starting is called directly;
                            // both only set properties and send a broadcast.
                            Thread kill = new Thread(new Runnable(){

                                @Override
                                public void run() {
                                    stopLogging(mContext);
                                }
                            });

                           //start / stop log
                           if(bLogEnabled == true){
                               startLogging(mContext);
                           }
                           else{
                               kill.start();
                           }

                           // when logging service, "enabled" is false.
                           if (bLogEnabled == true) {
                               setUI(false);
                           }

                           // when unload logging service, "enabled" is true.
                           else {
                               // Turning off waits one second on the UI thread, which blocks
                               // input, before unlocking the controls and restoring the start
                               // label.
                               try{
                                   Thread.sleep(1000);
                               }
                               catch(Exception e){
                                   e.printStackTrace();
                                   Log.e(TAG, "UI delay fail:"+e);
                               }
                               setUI(true);
                           }
                       }
                  })
                  .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                       }
                  })
                  .create();
            return dialog;
         case 3:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("Error")
            .setMessage(R.string.okcancel_4_RadioRequireSize)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 }
            })
            .create();       
            return dialog;
         case 4:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("Error")
            .setMessage(R.string.okcancel_4_MainRequireSize)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 }
            })
            .create();
            return dialog;
         case 5:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("Error")
            .setMessage(R.string.okcancel_4_SystemRequireSize)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 }
            })
            .create();
            return dialog;
         case 6:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("Error")
            .setMessage(R.string.okcancel_4_EventsRequireSize)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 }
            })
            .create();
            return dialog;
         case 7:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("Reboot")
            .setMessage("ME will reboot to let setting changes take effect!")
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                     // Reboots the device through PowerManager with a reason string. This needs
                     // the reboot permission, which the platform grants only to privileged apps.
                     PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                     pm.reboot("REBOOT DEVICE");
                 }
            })
            .create();
            return dialog;
         case 8:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("Save Error")
            .setMessage(R.string.okcancel_4_can_not_save_config)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 }
            })
            .create();
            return dialog;
         case 9:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle("Note")
            .setMessage(R.string.okcancel_4_set_to_externalsd)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                 }
            })
            .create();
            return dialog;
         default:
            dialog = null;            
         }         
         return dialog;
    }
    
}
