/*
 * Lists help questions stored locally as JSON under the key HelpContent and opens the matching
 * answer screen on tap. initViews reads the stored text and parses it into HelpItem objects. It
 * builds one map per item for a SimpleAdapter and keeps the parsed list, so a click position maps
 * back to the same item.
 */
package com.dratazo.shanwoxing.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.model.HelpItem;
import com.dratazo.shanwoxing.common.system.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpActivity extends Activity implements View.OnClickListener{
    private TextView titleText;
    private Gson gson = new Gson();
    private HelpItem helpItems;
    private RelativeLayout backLayout;
    private ListView listView;
    private AppDataDao localStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));
        initViews();
    }

    private void initViews() {
        titleText = findViewById(R.id.tv_top);
        backLayout = findViewById(R.id.rl_back);
        listView = findViewById(R.id.lv_help);

        titleText.setText("帮助");
        backLayout.setOnClickListener(this);

        // SimpleAdapter copies the value under key "question" of each row map into the
        // question_help view of item_listview_help.
        String[] from = new String[]{"question"};
        int[] to = new int[]{R.id.question_help};
        List<Map<String,String>> data = new ArrayList<>();

        localStorage = new AppDataDao(this);
        String str = localStorage.getValue("HelpContent");
        // The TypeToken keeps the List<HelpItem> element type, so Gson builds HelpItem objects
        // rather than generic maps.
        final List<HelpItem> helpList = gson.fromJson(str,new TypeToken<List<HelpItem>>(){}.getType());
        // Rows are added in list order, so adapter position i is helpList index i.
        for (int i = 0;i < helpList.size();i++){
            Map<String,String> map = new HashMap<>();
            map.put("question",helpList.get(i).Question);
            data.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(this,data,R.layout.item_listview_help, from, to);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HelpActivity.this,QaaActivity.class);
                // Only the QaA field of the tapped item is passed on, under the extra key qaa.
                intent.putExtra("qaa",helpList.get(position).QaA);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back:
                this.finish();
                break;
        }
    }
}
