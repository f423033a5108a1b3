/*
 * Lists running processes with their memory use, under a header with three memory rows (system,
 * this app, idle) and a two-level progress bar. refreshList runs on every onResume and after each
 * force-stop animation. It gets running apps from RunningAppUtils, drops any package in
 * hiddenPackages, updates the header, puts a row for this app first and hands the list to
 * TaskAdapter. Force-stopping a row adds its package to hiddenPackages, slides the row out,
 * reports it and asks the LanroVex plugin manager to kill it; the row disappears on the next
 * refresh.
 */
package com.qihoo.magic.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralerio.helper.Log;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.view.TaskManagementItem;
import com.qihoo.magic.xposek.R;
import com.qihoo.lanrovex.LanroVex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import magic.AppUtils;
import magic.ProcessInfo;
import magic.ProcessMemoryHelper;
import magic.RunningAppUtils;
import magic.StatisticsReporter;
import magic.MemoryUtil;
import magic.TrackedActivity;
import magic.UiUtils;

public class TaskManageActivity extends TrackedActivity implements View.OnClickListener {
    private static final String TAG = TaskManageActivity.class.getSimpleName();
    ListView listView;
    TaskAdapter adapter;
    /**
     * Header rows: index 0 is system, 1 is this app, 2 is idle memory.
     */
    TaskManagementItem[] memoryItems; //0:系统, 1:本应用, 2:空闲
    ProgressBar memoryProgress;
    TextView footerView;
    /**
     * Matched by index to memoryItems.
     */
    int[] colorIds = {R.color.task_manage_os_color, R.color.task_manage_magic_color, R.color.task_manage_idle_color}; //环形图的颜色
    /**
     * Packages force-stopped from this screen. They are added on force-stop, filtered out in
     * refreshList, and never removed here.
     */
    Set<String> hiddenPackages = new HashSet<String>(); //要隐藏的项目

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_management);
        setupViews();
    }

    public void setupViews(){
        findViewById(R.id.back).setOnClickListener(this);
        //列表头部
        View headerView = View.inflate(this, R.layout.task_management_headerview,null);
        memoryProgress = (ProgressBar) headerView.findViewById(R.id.mem_progressbar);
        // The maximum is total memory, the same value updateMemoryBars subtracts from, so progress
        // values share its unit.
        memoryProgress.setMax(MemoryUtil.getTotalMemory());
        memoryItems = new TaskManagementItem[3];
        memoryItems[0] = (TaskManagementItem) headerView.findViewById(R.id.mem_system);
        memoryItems[1] = (TaskManagementItem) headerView.findViewById(R.id.mem_magic);
        memoryItems[2] = (TaskManagementItem) headerView.findViewById(R.id.mem_idle);
        //设置各项内容
        memoryItems[0].setName(R.string.mem_android_os);
        memoryItems[1].setName(com.qihoo360.newssdk.R.string.app_name);
        memoryItems[2].setName(R.string.mem_idlesse);
        for (int i = 0; i < 3; i++) {
            Drawable circle = memoryItems[i].getCircle().getBackground(); //环形图的背景
            // The cast requires the circle's background to be a GradientDrawable; any other
            // drawable type throws ClassCastException.
            GradientDrawable background = (GradientDrawable) circle; //背景是GradientDrawable
            background.setColor(getResources().getColor(colorIds[i])); //改变颜色
        }
        //填充列表的内容
        listView = (ListView) findViewById(R.id.task_list);
        // Header and footer are added before setAdapter, which older Android releases require for
        // addHeaderView and addFooterView.
        listView.addHeaderView(headerView);
        footerView = new TextView(this);
        footerView.setText(R.string.task_management_foot_hint); //设置提示
        footerView.setBackgroundColor(getResources().getColor(com.qihoo360.newssdk.R.color.common_bg_gray3));
        footerView.setTextColor(getResources().getColor(R.color.common_font_color_3));
        listView.addFooterView(footerView);
        footerView.setPadding(UiUtils.dpToPx(this, 18.0F),UiUtils.dpToPx(this, 10.0F), 0, UiUtils.dpToPx(this, 10.0F));
        // Starts with no list; getCount returns 0 until refreshList supplies one.
        adapter = new TaskAdapter(this,null);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    /**刷新列表*/
    public void refreshList() {
        // Becomes the memory figure of this app's own row added below.
        int totalMemory = ProcessMemoryHelper.getInstance().getTotalMemory(); //获得本应用占用的内存
        //获得正在运行的进程
        List<ProcessInfo> items = RunningAppUtils.getRunningApps();
        if (items == null) {
            items = new ArrayList<>();
        }
        //把要隐藏的移除
        for (Iterator<ProcessInfo> iterator = items.iterator(); iterator.hasNext(); ) {
            ProcessInfo info = iterator.next();
            if (hiddenPackages.contains(info.packageName)) {
                iterator.remove();
            }
        }
        //内存使用环形图
        updateMemoryBars();
        //把自己加成进程，放在第一个
        ProcessInfo magicInfo = new ProcessInfo();
        magicInfo.packageName = getPackageName();
        PackageManager pm = DockerApplication.getAppContext().getPackageManager();
        magicInfo.label = pm.getApplicationLabel(TaskManageActivity.this.getApplicationInfo()).toString();
        magicInfo.memory = totalMemory;
        // Inserted at index 0 so this app's row is always first; getView recognises it by package
        // name and hides its force-stop button.
        items.add(0,magicInfo);
        Log.d(TAG, "updateInfo: " + items.size());
        //设置列表的内容
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /** 更新环形图 */
    public void updateMemoryBars() {
        int idleMem = MemoryUtil.getAvailableMemory(); //可用内存
        int totalMem = MemoryUtil.getTotalMemory(); //总内存
        // Example: total 4000, idle 1000 and this app 500 give system 2500. Progress becomes 3000
        // and secondary progress 2500, so the gap between the two bars shows this app's share.
        int systemMem = totalMem - idleMem; //已使用的内存
        int pluginMem = RunningAppUtils.getUsedMemoryMb(); //本应用使用的内存
        systemMem -= pluginMem;
        memoryProgress.setProgress(systemMem + pluginMem); //设置进度条
        memoryProgress.setSecondaryProgress(systemMem);
        //设置内容
        memoryItems[0].setMemory(systemMem);
        memoryItems[1].setMemory(pluginMem);
        memoryItems[2].setMemory(idleMem);
    }

    /**获得应用的icon*/
    public Drawable loadAppIcon(String pkg) {
        Drawable drawable = null;
        // A null result makes info.sourceDir throw inside the try, so the failure is printed and
        // null is returned, as for any resource load error.
        ApplicationInfo info = LanroVex.pluginManager().getApplicationInfo(pkg, 0);
        try {
            Resources resources = AppUtils.loadPluginResources(this, info.sourceDir);
            drawable = resources.getDrawable(info.icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /** 进程列表的adapter */
    public class TaskAdapter extends BaseAdapter {
        Context context;
        List<ProcessInfo> items; //内容

        public TaskAdapter(Context context, List<ProcessInfo> items) {
            this.context = context;
            this.items = items;
        }

        public void setItems(List<ProcessInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items!=null?items.size():0;
        }

        @Override
        public Object getItem(int position) {
            return items!=null?items.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**列表的view*/
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Holds only the data for this position; the force-stop listener does not read it,
            // because listeners stay attached to recycled views.
            final ProcessInfo info = items.get(position); //本条数据
            //复用view
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.task_management_list_item, parent, false);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.app_name);
                holder.memoryView = (TextView) convertView.findViewById(R.id.app_memory);
                holder.forceStopButton = (Button) convertView.findViewById(R.id.forcestop);
                // The listener is attached once per inflated view. It finds its row through the
                // button tag, which is updated on every bind, and animates the captured row view.
                final View v = convertView;
                holder.forceStopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        //复用的view要按当前绑定的位置取数据
                        final ProcessInfo item = items.get((Integer) button.getTag());
                        hiddenPackages.add(item.packageName); //添加进隐藏列表
                        //向右拖出动画
                        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", 0, v.getWidth());
                        animator.setDuration(500);
                        animator.start();
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                refreshList(); //刷新列表
                            }
                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        StatisticsReporter.reportForceStopPackage(item.packageName); //报告统计数据
                        // The kill is sent right away, without waiting for the animation.
                        LanroVex.pluginManager().handleForceKill(item.packageName, true, true); //彻底终止程序
                    }
                });
                convertView.setTag(holder);
            } else {
                // A recycled view is made visible again before it is rebound.
                convertView.setVisibility(View.VISIBLE); //显示
                holder = (ViewHolder) convertView.getTag();
            }
            // Refreshed on every bind so the shared listener reads the item now shown in this
            // view.
            holder.forceStopButton.setTag(position);
            // A row slid out by the force-stop animation keeps its offset when recycled, so it is
            // moved back before rebinding.
            if (convertView.getX() > 0) { //如果拖出去过了,要复位
                convertView.setX(0);
            }
            //根据不同的数据显示不同的内容
            holder.nameView.setText(info.label);
            holder.memoryView.setText(String.valueOf(info.memory));
            // The memory value is divided by 1024 for the formatted string; 51200 displays as
            // 50.0.
            holder.memoryView.setText(context.getString(R.string.single_app_mem_with_unit, info.memory / 1024.0f));
            // This app's own row cannot be force-stopped and shows the bundled app icon.
            if (TextUtils.equals(info.packageName, getPackageName())) {//是自己
                holder.forceStopButton.setVisibility(View.GONE);//没有强停的按钮
                holder.iconView.setImageResource(R.drawable.app_icon);//显示自己的图标
            } else {//是别的进程
                holder.forceStopButton.setVisibility(View.VISIBLE);//有强停的按钮
                Drawable appIcon = loadAppIcon(info.packageName);//获得icon
                // The icon is set only when loading succeeds.
                if (appIcon != null) {
                    holder.iconView.setImageDrawable(appIcon);
                }
            }
            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            TextView nameView;
            TextView memoryView;
            Button forceStopButton;
        }
    }
}
