/*
 * File browser dialog over the USB mount. It lists the entries of currentDir, with a
 * return-to-parent row first except at the mount root. Clicking a folder or the return row refills
 * the same list in place, and clicking a file passes its full path to VerifyAndUpgradeDia. The
 * back key closes it and broadcasts UPGRADE_DIALOG_QUIT for the host activity.
 */
package com.eltavan.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MasterUpgrade extends AlertDialog  {
    public static final String UPGRADE_DIALOG_QUIT = "MasterUpgrade.Action_DialogQuit";
    private Context context;
    private View mView;
    private final String  browserPath = "/mnt/sda/sda1";
    private String currentDir;
    private VerifyAndUpgradeDia VerifyAndUpgrade = null;
    private SimpleAdapter lsAdapter;
    private List<Map<String, Object>> lsData  = null;
    private ListView mlistV = null;
    private String selectFile = null;
    public MasterUpgrade(Context context) {
        super(context);

        this.context = context;

        buildDialog(context);
        buildListView(browserPath);
    }

    private void buildDialog(Context context) {
        mView = getLayoutInflater().inflate(R.layout.upgrade_settings, null);
        setView(mView);
        setTitle(this.context.getString(R.string.privacy_upgrade_file));
        setInverseBackgroundForced(true);
        show();
    }

    private void buildListView(String path) {
        lsData = getListViewData(path);
        lsAdapter = new SimpleAdapter(this.context, lsData, 
                                        R.layout.upgrade_browser_listitem,
                                        new String[]{"img_pre","item_text"},
                                        new int[]{R.id.upgrade_img_pre,R.id.upgrade_item_text});
        
        // The dialog is already shown by buildDialog, so the inflated layout is installed and the
        // list view can be found.
        mlistV = findViewById(R.id.privacy_upgradefile_browser);
        mlistV.setAdapter(lsAdapter);
        mlistV.setOnItemClickListener(itemClickListener);
    }
    
    private void updateListView(String path) {
        // The adapter keeps a reference to lsData, so the list is emptied and refilled rather than
        // replaced; if the new path is not a directory nothing is added.
        lsData.clear();
                
        List<Map<String, Object>> lstmp = getListViewData(path);
        if(lstmp != null) {
           for(int i=0;i< lstmp.size();i++)
           {
               lsData.add(lstmp.get(i));
           }
            lsAdapter.notifyDataSetChanged();
        }
        mlistV.setSelection(0); 
    }

    private List<Map<String, Object>> getListViewData(String path) {
        List<Map<String, Object>> listTmp = null;

        // currentDir is updated even when the path turns out not to be a directory, and null is
        // returned in that case.
        currentDir = path;
        File fp = new File(path);
        if(fp.exists() && fp.isDirectory()) {
            listTmp = new ArrayList<Map<String, Object>>();

            // The parent row is offered only below the mount root.
            if(!path.equalsIgnoreCase(browserPath)) {
                Map<String, Object> map = new HashMap<String,Object>();
                String text = context.getResources().getString(R.string.privacy_upgradefile_returnpre);
                map.put("item_text", text);
                map.put("img_pre", R.drawable.icon_foldertype);
                listTmp.add(map);
            }
                
            File[] filelist = fp.listFiles();
            if(filelist != null) {
                for(int i = 0; i < filelist.length;i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("item_text", filelist[i].getName()); 
                    // Each row maps item_text to the entry name and img_pre to a folder or file
                    // icon, matching the keys given to the adapter.
                    if (filelist[i].isDirectory()) {
                        map.put("img_pre", R.drawable.icon_foldertype);
                    } else {
                        map.put("img_pre", R.drawable.icon_filetype);
                    }
                    listTmp.add(map);
                }
            }
        }
            
        return listTmp;
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

    @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

            Map<String, Object> map = (Map <String, Object>)parent.getItemAtPosition(position);
            selectFile = (String)map.get("item_text");
            // The return row is recognised by its display text, and the list then moves to the
            // parent of currentDir.
            if (selectFile.equals(context.getText(R.string.privacy_upgradefile_returnpre))) {
                File fp = new File(currentDir);
                String parentName = fp.getParent();  
                updateListView(parentName);
            } else {
                File fp2 = new File(getSelectFilePath());
                // Paths that no longer exist are ignored.
                if(fp2.exists()) {
                    if(fp2.isDirectory()) {
                        updateListView(getSelectFilePath());
                    } else {
                        VerifyAndUpgrade = new VerifyAndUpgradeDia(context,getSelectFilePath());                            
                    }
                }                
            }
           
        }
                
    };

    public String getSelectFilePath() {
        // Joins with a slash only when needed: /mnt/sda/sda1 and a.zip give /mnt/sda/sda1/a.zip.
        return currentDir.endsWith("/")?(currentDir + selectFile):(currentDir + "/" + selectFile);
    }    

    public void onBackPressed() {
        super.onBackPressed();
        
        // super.onBackPressed only cancels the dialog; this broadcast is what lets AmlUpgrade
        // unregister its receivers and finish.
        Intent intent = new Intent(UPGRADE_DIALOG_QUIT);
        intent.putExtra("upgrade_diaquit", true);
        context.sendBroadcast(intent);
    }    
}
