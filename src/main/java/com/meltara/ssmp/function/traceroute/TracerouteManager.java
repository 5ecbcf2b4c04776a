/*
 * Runs the traceroute binary against one node's host on the BaseWorker thread and reports start,
 * success, failure or cancel to an OnTracerouteListener through mainHandler. The running flag is
 * set on start and cleared by whichever of success, failure, stop or release comes first; every
 * terminal path checks it, so at most one terminal callback fires. busybox and traceroute are
 * copied from assets into the app's files dir when absent. The command output is read into lines,
 * and every line after the first is parsed into per-hop TracerouteData. The hop list is trimmed of
 * trailing hops with no IP and averaged into a TracerouteListData.
 */
package com.meltara.ssmp.function.traceroute;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.base.BaseWorker;
import com.meltara.basis.util.NumberUtil;
import com.meltara.ssmp.function.node.data.NodeTracerouteData;
import com.meltara.ssmp.function.traceroute.data.TracerouteData;
import com.meltara.ssmp.function.traceroute.data.TracerouteListData;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracerouteManager extends BaseWorker implements ITraceroute {

    private OnTracerouteListener listener;
    private Context context;
    private UserInfo userInfo;
    private NodeTracerouteData nodeData;
    private TraceroutConfig config;

    @Override
    public void startTraceroute(@NonNull Context context, NodeTracerouteData traceData, OnTracerouteListener listener) {

        // A null config makes the worker fall back to a default TraceroutConfig.
        startTraceroute(context, traceData, null, listener);
    }

    @Override
    public void startTraceroute(@NonNull Context context, NodeTracerouteData traceData,TraceroutConfig traceroutConfig, OnTracerouteListener listener) {

        // A second start while one is running, or a start with no user info, returns without any
        // callback.
        if (this.running == true) return;
        if (MeltaRa.getUserInfo() == null) return;

        this.running = true;
        // The worker thread is started before the task is posted to workHandler.
        startWorkThread();
        this.userInfo = MeltaRa.getUserInfo();

        this.context = context;
        this.nodeData = traceData;
        this.config = traceroutConfig;
        this.listener = listener;


        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // A stop or release issued before the task runs makes it return without any
                // callback.
                if (TracerouteManager.this.running == false) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TracerouteManager.this.listener != null) TracerouteManager.this.listener.onTracerouteStart();
                    }
                });
                

                if (nodeData == null) {
                    notifyFailure(30302, "TraceRoute测速节点为空");
                    return;
                }

                if (config == null){
                    config = new TraceroutConfig();
                }
                // 可以设置超时，优先设置值
                int timeout = config.getTraceroutTimeOut() > 0 ? config.getTraceroutTimeOut() : nodeData.getTimeout() / 1000;

                if (timeout < 1) {
                    timeout =  1;
                }

                String target = nodeData.getHost();

                // Blocks the worker thread until the traceroute process exits and its output is
                // parsed.
                final TracerouteListData listData = traceHost(TracerouteManager.this.context,target, timeout);
                // null covers missing binaries, a non-zero exit, empty output, fewer than two
                // lines, and no hop with an IP.
                if (listData == null) 
                    TracerouteManager.this.notifyFailure(30301, "TraceRoute测速失败");
                else {
                    // If stopTraceroute ran during the trace, the cancel callback has already been
                    // posted, so the result is dropped.
                    if (TracerouteManager.this.running == false) return;
                    TracerouteManager.this.running = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TracerouteManager.this.stopWorkThread();
                            if (TracerouteManager.this.listener != null)
                                TracerouteManager.this.listener.onTracerouteSuccess(listData);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void stopTraceroute() {
        // Cancel is reported only for a running trace, and the worker thread is stopped from the
        // main handler.
        if (running == false) return;
        running = false;
        TracerouteManager.this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TracerouteManager.this.stopWorkThread();
                if (listener != null) listener.onTracerouteCancel();
            }
        });
    }

    @Override
    public void release() {
        // No callback is sent; clearing the listener makes any callback already posted find null
        // and do nothing.
        this.running = false;
        this.listener = null;
        this.stopWorkThread();
    }

    /**
     * <strong>[说明]</strong>
     * <br>执行失败回调
     *
     * @param errorCode 错误码
     * @param error     错误原因描述
     */
    private void notifyFailure(final int errorCode, final String error) {

        // Clearing running here keeps a later success or stop from reporting a second outcome.
        if (running == false) return;
        this.running = false;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopWorkThread();
                if (listener != null)
                    listener.onTracerouteFail(errorCode, error);
            }
        });
    }

    /**
     * traceroute测量
     *
     * @param host    域名或ip
     * @param timeout 每跳等待超时（秒）
     */
    private TracerouteListData traceHost(Context context,String host, int timeout) {
        String destDir = context.getFilesDir().getAbsolutePath()+"/";
        // Both binaries must be present or be copied successfully; if either fails the trace
        // yields null.
        if (!ensureBinary(context,"busybox",destDir)||!ensureBinary(context,"traceroute",destDir))
            return null;


        // timeout is passed as the -w value.
        InputStream stream = execTraceroute(destDir,host,timeout);
        if (stream == null) {
            return null;
        }
        List<String> lines = readLines(stream);

        return parseResult(host, lines);
    }

    private boolean ensureBinary(Context context, String file ,String destDir) {
        try{
            // Opening the file only tests that it exists; an existing file is neither copied again
            // nor passed to chmod.
            context.openFileInput(file).close();
        }catch(IOException e){
            try{
                // Only a failed copy returns false; runCommand swallows its own IOException and
                // its output is ignored, so chmod never fails this check.
                copyAssetToFiles(context, file ,file);
                runCommand("chmod 777 "+destDir+"/"+file);
            }catch(Exception ex){
                return false;
            }
        }
        return true;
    }

    private void copyAssetToFiles(Context context, String sourceAsset , String destFileName) {
        try {
            InputStream stream = context.getAssets().open(sourceAsset);
                byte [] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();

            FileOutputStream fos=context.openFileOutput(destFileName, Context.MODE_PRIVATE);
            fos.write(buffer);
            fos.close();
        }
        catch(Throwable e) {
            // Rethrows the checked exception unchanged so that ensureBinary's catch can turn it
            // into false.
            throw sneakyThrow(e);
        }
    }

    /**
     * Collects the command's stdout lines; an IOException returns whatever was read before it,
     * possibly nothing.
     */
    private List<String> runCommand(String command) {
        Process process;
        InputStream in = null;
        List<String> ret = new ArrayList<String>();
        try {
            process = Runtime.getRuntime().exec(command);
            in = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String r = null;

            while(( r = reader.readLine()) != null) ret.add(r);
            reader.close();
        } catch (IOException e) {
        }
        return ret;
    }

    private InputStream execTraceroute(String destDir, String host,int timeout) {
        try{
            Runtime runTime = Runtime.getRuntime();
            int state = Integer.MIN_VALUE;
            // The first run uses -I; if it exits non-zero it is destroyed and run again without
            // -I, and stdout is handed back only after a zero exit.
            Process process = runTime.exec("." + destDir + "traceroute" + " -w "+timeout+" -I " + host);
            if(process==null)
                return null;
            state = process.waitFor();
            if (state != 0) {
                process.destroy();
                process = runTime.exec("." + destDir + "traceroute" + " -w "+timeout + " " + host);
                state = process.waitFor();
            }
            if(state!=0)
                return null;
            return process.getInputStream();
        }catch(InterruptedException  | IOException e){
        }
        return null;
    }
    private List<String> readLines(InputStream is) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
         try {
             String line;
             List<String> lines = new ArrayList<>();
             while ((line = in.readLine()) != null) {
                 // The " \r\n" suffix adds a trailing token to every line, which the space split
                 // in getTraceRouteInfo passes over.
                 lines.add(line+" \r\n");
             }
             if(lines.isEmpty())
                 return null;
             return lines;
         } catch (IOException e) {
         } finally {
             try {
                 in.close();
             } catch (IOException e) {
             }
         }
         return null;
    }

    /**
     * traceroute结果解析
     *
     * @param host  域名或ip
     * @param lines traceroute命令返回的结果
     */
    private TracerouteListData parseResult(String host, List<String> lines) {
        // The first output line is taken as a header, so at least one hop line is needed.
        if (lines == null || lines.size() < 2) return null;

        TracerouteListData listData = buildResult(host, lines);
        if (listData.getTraceroutes() == null || listData.getTraceroutes().isEmpty()) return null;

        return listData;
    }




    private TracerouteListData buildResult(String host, List<String> lines) {
        TracerouteListData listData = new TracerouteListData();
        listData.setHost(host);
        fillHops(lines,listData);
        return listData;
    }

    private void fillHops(List<String> stringList,TracerouteListData listData) {

        List<TracerouteData> tlist = new ArrayList<TracerouteData>();
        List<TracerouteData> tlist_clear = new ArrayList<TracerouteData>();
        if (stringList == null || stringList.size() <= 0) return;
        int i = 1;
        List<String> list = null;

        // Starts at index 1 to skip the header, so the list index is the hop number, and every
        // entry parsed from one line shares it.
        for (i=1;i<stringList.size();i++){
            String s = stringList.get(i);

            list = this.getParenthesizedValues(s);
            // A line with no parenthesized value becomes a placeholder that has only its hop
            // number and a null IP.
            if (list == null || list.size() == 0) {
                // 无ip的跳点
                TracerouteData data = new TracerouteData();
                data.setTraceNum(i);
                tlist.add(data);
                continue;
            }

            if (list.size() == 1) {
                // 有ip
                String ip = list.get(0);

                TracerouteData trData = this.getTraceRouteInfo(s, ip,i);
                tlist.add(trData);
                continue;
            }

            // 多个ip
            ArrayList<TracerouteData> traceList = this.getTraceRouteInfos(s, list,i);
            if (traceList != null)
               tlist.addAll(traceList);
        }

        int endIndex = 0; 
        // 从后面开始查，选择一个ip有数据的，截取到它（含）作为有效数据
        for (int j = tlist.size()- 1;j>=0;j--){
            TracerouteData trData = tlist.get(j);
            if (trData.getIp() != null ){
                endIndex = j + 1; 
                break;
            }
        }
        // 去掉线路结尾无数据的测速记录
        for (int k = 0;k<endIndex;k++){
            tlist_clear.add(tlist.get(k));
        }

        if (tlist_clear.isEmpty()) return;
        double totalAverageDelayTime = 0;
        int answered = 0;
        // Mean of the per-entry averages of the entries with an IP: 10, 20 and 30 ms give 20.
        for (int j=0;j<tlist_clear.size();j++){
            TracerouteData data = tlist_clear.get(j);
            if (data.getIp() == null) continue;
            totalAverageDelayTime += data.getAvgDelayTime();
            answered++;
        }

        // answered is at least 1, because the last kept entry always has an IP.
        double averageDelayTime = totalAverageDelayTime / answered;
        listData.setAvgDelayTime(averageDelayTime);
        listData.setTotalNum(tlist_clear.size());
        listData.setTraceroutes(tlist_clear);
    }

    private TracerouteData getTraceRouteInfo(String line, String ip, int traceNum) {
        Log.d("trace", "getTraceRouteInfo line : " + line);
        TracerouteData trData = new TracerouteData();
        trData.setTraceNum(traceNum);
        // A line with no "ms" returns an entry without an IP, which counts as unanswered for
        // trimming and for the average.
        if (!line.contains("ms")) {
            return trData;
        }

        // Removing "*" leaves empty tokens, so timed-out probes are neither delays nor "ms"
        // markers.
        if (line.contains("*")) {
            line = line.replace("*", "");
        }
        String[] strs = line.split(" ");//各IP和ＴＩＭＥ间以空格分开，每条线路被一行数据记录

        //以下几行为数据分析
        int num = 0;
        double sum_delay = 0.0d;
        double min_delay = 0.0d;
        double max_delay = 0.0d;
        for (int i = 0; i < strs.length; i++) {
            String s = strs[i];
            // Each "ms" token takes the token before it as the delay. The tokens 1.2 ms
            // 3.4 ms 2.0 ms give min 1.2, max 3.4 and avg 2.2.
            if (s.equals("ms")){
                String delayToken = strs[i - 1];
                try {
                    double delay =  NumberUtil.toDouble(delayToken,2.0); // 毫秒
                    
                    // 0.0 stands for an unset minimum, so the first parsed delay seeds it.
                    if (min_delay == 0.0d) min_delay = delay;
                    
                    if ( delay < min_delay) min_delay = delay;
                    if (delay > max_delay) max_delay = delay;
                    sum_delay = sum_delay + delay;
                    
                } catch (Exception e) {
                    Log.e("trace","error : " + e.toString());

                }
                num ++;
            }
        }

        double avg_delay = sum_delay / num;
        avg_delay = NumberUtil.roundNum(avg_delay,2);
        trData.setIp(ip);
        trData.setAvgDelayTime(avg_delay);
        trData.setMaxDelayTime(max_delay);
        trData.setMinDelayTime(min_delay);

        return trData;
    }

    private ArrayList<TracerouteData> getTraceRouteInfos(String line, List<String> list, int traceNum) {

        Log.d("trace","getTraceRouteInfos");
        if (list == null || list.size() == 0||line==null) {
            Log.d("trace","param is null");
            return null;
        }

        ArrayList<TracerouteData> ret_list = new ArrayList<TracerouteData>();

        int firstPosition = -1;
        int secondPosition = -1;
        for (int i = 0;i<list.size();i++) {
            // 分割
            String ip = list.get(i);
            int pos = line.indexOf(ip);

            if (pos != -1) {
                if (firstPosition == -1) {
                    firstPosition = pos;
                } else {
                    // lastIndexOf puts the split at the final occurrence of the later IP's text in
                    // the line.
                    secondPosition = line.lastIndexOf(ip);
                }
            }

            if (firstPosition != -1 && secondPosition != -1) {
                Log.d("trace","firstPos : " + firstPosition + ", secondPos = " + secondPosition);

                // 开始分割
                if (secondPosition > firstPosition) {
                    String substring = line.substring(firstPosition, secondPosition);
                    firstPosition = secondPosition;
                    ret_list.add(this.getTraceRouteInfo(substring, list.get(i-1), traceNum));
                }

                // The tail after the last split point is attributed to the last IP in the list.
                if (i == list.size() - 1) {
                    Log.d("trace","secondPos = " + secondPosition);
                    String substring = line.substring(secondPosition);
                    ret_list.add(this.getTraceRouteInfo(substring, list.get(i), traceNum));
                }

                // 一轮ip判断结束，重置第二个位置
                secondPosition = -1;
            }
        }

        return ret_list;
    }

    /**
     * 正则取括号内的ip地址
     */
    private List<String> getParenthesizedValues(String str) {
        Pattern p = Pattern.compile("(\\([^(]*\\))"); // 匹配() 区间的值
        Matcher m = p.matcher(str);
        ArrayList<String> temp = new ArrayList<String>();
        while (m.find()) {
            temp.add(m.group());
        }
        List<String> list = new ArrayList<String>(temp.size());
        for (String s : temp) {
            s = s.substring(1);
            s = s.substring(0, s.length() - 1);
            list.add(s);
        }

        return list;
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown without being
     * wrapped; the RuntimeException return type only lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
