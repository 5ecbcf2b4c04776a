/*
 * Fetches network test tasks from a remote server, runs their ping, traceroute and website tactics
 * in parallel thread pools, and sends each task's results as JSON to the Kafka URL and topic named
 * by that task. runTest only starts a run once the stored next-test time has passed. It then
 * starts a DialTask on the AsyncTask thread pool and waits on a latch for at most 60 seconds. In
 * the background, runDialTests fetches and parses the task list, which also stores the next-test
 * time from the server's interval. It then gathers local and public IP details once, runs every
 * task through DialTaskCallable, and calls reportResult once per result, so all results share the
 * same IP details. The holder classes DialTactics, DialTaskInfo, IpInfo and DialResult only carry
 * data between these steps.
 */
package com.meltara.sqmp.function.ip;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.basis.http.HttpUtil;
import com.meltara.basis.kafka.KafkaUtil;
import com.meltara.basis.util.IpUtil;
import com.meltara.basis.util.NetUtil;
import com.meltara.basis.util.PingUtil;
import com.meltara.basis.util.SpUtil;
import com.meltara.sqmp.function.ping.PingTester.PingResult;
import com.meltara.sqmp.function.ping.PingTester.PingTactic;
import com.meltara.sqmp.function.ping.PingTester.PingTask;
import com.meltara.sqmp.function.website.WebsiteTester.HttpResult;
import com.meltara.sqmp.function.website.WebsiteTester.WebsiteResult;
import com.meltara.sqmp.function.website.WebsiteTester.WebsiteTactic;
import com.meltara.sqmp.function.website.WebsiteTester.WebsiteTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IP拨测
 */
public class IpDialTester {
    /**
     * Created lazily by getInstance; the class keeps no other per-instance state.
     */
    private static IpDialTester instance;

    /**
     * Result type of DialTask; runDialTests always returns null, so this code never creates an
     * instance of it.
     */
    public static class IpTestState {
    }

    /**
     * Written into the IPv6 traceroute hop list in place of a hop with no source address, so every
     * hop still fills one comma-separated slot and the three hop lists stay aligned.
     */
    private static final String UNSPECIFIED_IPV6 = "::";

    /**
     * Key under which SpUtil keeps the earliest time, in epoch milliseconds, at which runTest may
     * start another run; fetchDialTasks writes it and runTest reads it.
     */
    private static final String KEY_NEXT_TEST_TIME = "com.meltara.scsp.iptest.nexttime";

    /**
     * Runs one full fetch, test and report cycle off the calling thread; doInBackground does all
     * the work and onPostExecute only releases the latch that runTest waits on.
     */
    private static class DialTask extends AsyncTask<Object, Object, IpTestState> {

        /**
         * Stays null when the task is built with the no-argument constructor, in which case
         * finishing signals nobody.
         */
        private CountDownLatch latch = null;

        /**
         * Tactics of one task, split by kind: ping tactics come from the server's gameTactics
         * array and website tactics from its websiteTactics array. Either list stays null when the
         * server sent no such array or an empty one.
         */
        private class DialTactics {
            private List<PingTactic> pingTactics;
            private List<WebsiteTactic> websiteTactics;

            public List<PingTactic> getPingTactics() {
                return pingTactics;
            }

            public void setPingTactics(List<PingTactic> pingTactics) {
                this.pingTactics = pingTactics;
            }

            public List<WebsiteTactic> getWebsiteTactics() {
                return websiteTactics;
            }

            public void setWebsiteTactics(List<WebsiteTactic> websiteTactics) {
                this.websiteTactics = websiteTactics;
            }
        }


        /**
         * One server-assigned task: its id, the Kafka URL and topic its result must be sent to,
         * and its parsed tactics.
         */
        private class DialTaskInfo {
            private String taskId;
            private String kafkaUrl;
            private String kafkaTopic;
            private DialTactics tactics;

            public String getTaskId() {
                return taskId;
            }

            public void setTaskId(String taskId) {
                this.taskId = taskId;
            }

            public String getKafkaUrl() {
                return kafkaUrl;
            }

            public void setKafkaUrl(String kafkaUrl) {
                this.kafkaUrl = kafkaUrl;
            }

            public String getKafkaTopic() {
                return kafkaTopic;
            }

            public void setKafkaTopic(String kafkaTopic) {
                this.kafkaTopic = kafkaTopic;
            }

            public DialTactics getTactics() {
                return tactics;
            }

            public void setTactics(DialTactics tactics) {
                this.tactics = tactics;
            }
        }

        /**
         * Device address details collected once per run by buildIpInfo and attached to every
         * report of that run; a field stays null when its source lookup returned null.
         */
        private class IpInfo {
            private String intranetIpv4;
            private String intranetIpv6;
            private String iface;
            private String ipv4;
            private String ipv6;
            /**
             * Ports are held as text, made by joining the int port with an empty string.
             */
            private String ipv4Port;
            private String ipv6Port;

            public void setIface(String iface) {
                this.iface = iface;
            }

            public String getIntranetIpv4() {
                return intranetIpv4;
            }

            public void setIntranetIpv4(String intranetIpv4) {
                this.intranetIpv4 = intranetIpv4;
            }

            public String getIntranetIpv6() {
                return intranetIpv6;
            }

            public void setIntranetIpv6(String intranetIpv6) {
                this.intranetIpv6 = intranetIpv6;
            }

            public String getIpv4() {
                return ipv4;
            }

            public void setIpv4(String ipv4) {
                this.ipv4 = ipv4;
            }

            public String getIpv6() {
                return ipv6;
            }

            public void setIpv6(String ipv6) {
                this.ipv6 = ipv6;
            }

            public String getIpv4Port() {
                return ipv4Port;
            }

            public void setIpv4Port(String ipv4Port) {
                this.ipv4Port = ipv4Port;
            }

            public String getIpv6Port() {
                return ipv6Port;
            }

            public void setIpv6Port(String ipv6Port) {
                this.ipv6Port = ipv6Port;
            }
        }

        /**
         * Output of one task; it carries the task id and Kafka destination through to reportResult
         * together with the collect time and the ping and website results.
         */
        private class DialResult {
            private String taskId;
            private String kafkaUrl;
            private String kafkaTopic;

            /**
             * Formatted as yyyy-MM-dd HH:mm:ss at the moment the task began running, not when it
             * was reported.
             */
            private String collectTime;
            /**
             * Null when the task had no ping tactics; otherwise holds only the non-null ping
             * results, in tactic order.
             */
            private List<PingResult> pingResults;
            private List<WebsiteResult> websiteResults;

            public String getTaskId() {
                return taskId;
            }

            public void setTaskId(String taskId) {
                this.taskId = taskId;
            }

            public String getKafkaUrl() {
                return kafkaUrl;
            }

            public void setKafkaUrl(String kafkaUrl) {
                this.kafkaUrl = kafkaUrl;
            }

            public String getKafkaTopic() {
                return kafkaTopic;
            }

            public void setKafkaTopic(String kafkaTopic) {
                this.kafkaTopic = kafkaTopic;
            }

            public String getCollectTime() {
                return collectTime;
            }

            public void setCollectTime(String collectTime) {
                this.collectTime = collectTime;
            }

            public List<PingResult> getPingResults() {
                return pingResults;
            }

            public void setPingResults(List<PingResult> pingResults) {
                this.pingResults = pingResults;
            }

            public List<WebsiteResult> getWebsiteResults() {
                return websiteResults;
            }

            public void setWebsiteResults(List<WebsiteResult> websiteResults) {
                this.websiteResults = websiteResults;
            }
        }

        /**
         * Called by AsyncTask after doInBackground returns; the work is passed on to
         * onTestFinished.
         */
        @Override
        protected void onPostExecute(IpTestState ipTestState) {
            onTestFinished(ipTestState);
        }

        /**
         * Counting down here is what lets runTest stop waiting before its 60-second limit; with no
         * latch the task simply ends.
         */
        protected void onTestFinished(IpTestState ipTestState) {
            super.onPostExecute(ipTestState);
            if (latch != null) {
                latch.countDown();
            }
        }

        /**
         * Delegates to runDialTests; the params given to execute are passed along but not read.
         */
        @Override
        protected IpTestState doInBackground(Object... params) {
            return runDialTests(params);
        }

        public DialTask() {

        }

        /**
         * The latch given here is counted down once, when the task completes.
         */
        public DialTask(CountDownLatch latch) {
            this.latch = latch;
        }


        /**
         * fetchDialTasks runs first and, on a good response, also stores the next-test time even
         * if no task follows. IP details are gathered once, so every result of this run reports
         * the same addresses. A null or empty task list makes runDialTasks return null, which
         * skips reporting. The null suffix leaves every IPv6 ping target unchanged.
         */
        protected IpTestState runDialTests(Object... objects) {
            List<DialTaskInfo> taskInfos = fetchDialTasks();
            IpInfo ipInfo = buildIpInfo();
            List<DialResult> results = runDialTasks(null, taskInfos);
            if (results != null && results.size() > 0) {
                for (DialResult res : results) {
                    reportResult(res, ipInfo);
                }
            }
            // Always null; the caller only learns that the cycle has ended.
            return null;
        }

        /**
         * The three IpUtil lookups are made independently, so one lookup returning null leaves
         * only its own fields null and the others still filled.
         */
        private IpInfo buildIpInfo() {
            IpInfo ipInfo = new IpInfo();

            IpUtil.LocalIpInfoData localIpInfoData = IpUtil.getLocalIpInfo();
            IpUtil.IpIpData ipv6IpData = IpUtil.getIpv6();
            IpUtil.IpIpData ipv4IpData = IpUtil.getIpv4();

            if (localIpInfoData != null) {
                ipInfo.setIntranetIpv4(localIpInfoData.getIpv4());
                ipInfo.setIntranetIpv6(localIpInfoData.getIpv6());
                ipInfo.setIface(localIpInfoData.getIface());
            }

            if (ipv6IpData != null) {
                ipInfo.setIpv6(ipv6IpData.getIp());
                // Example: a port of 8080 becomes the string "8080".
                ipInfo.setIpv6Port(ipv6IpData.getPort() + "");
            }

            if (ipv4IpData != null) {
                ipInfo.setIpv4(ipv4IpData.getIp());
                ipInfo.setIpv4Port(ipv4IpData.getPort() + "");
            }

            return ipInfo;
        }

        /**
         * Returns null, not an empty list, when there are no tasks. Tasks run at most five at a
         * time. Results come back in the same order as taskInfos because each future is waited on
         * in submission order. A future that fails with an ExecutionException is printed and
         * skipped. A callable that returned null still adds a null entry, which reportResult then
         * ignores.
         */
        private List<DialResult> runDialTasks(String suffix, List<DialTaskInfo> taskInfos) {
            if (taskInfos != null && taskInfos.size() > 0) {
                List<DialResult> resList = new ArrayList<>();
                ExecutorService executorService = Executors.newFixedThreadPool(5);
                List<FutureTask<DialResult>> tasks = new ArrayList<>();
                for (DialTaskInfo task : taskInfos) {
                    DialTaskCallable dialTaskCallable = new DialTaskCallable(suffix, task);

                    FutureTask<DialResult> futureTask = new FutureTask<>(dialTaskCallable);
                    tasks.add(futureTask);

                    executorService.submit(futureTask);
                }

                // get blocks until each task has ended, so this loop also waits for every task
                // before the pool is shut down.
                for (FutureTask<DialResult> t : tasks) {
                    try {
                        DialResult dr = t.get();
                        resList.add(dr);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Every future has completed by now, so shutdown only lets the idle worker threads
                // exit.
                executorService.shutdown();

                return resList;
            } else {
                return null;
            }
        }

        /**
         * Runs all tactics of one task and packs their results into a DialResult; when suffix is
         * not empty it is appended to each IPv6 ping target after a percent sign.
         */
        private class DialTaskCallable implements Callable<DialResult> {

            private DialTaskInfo task;
            private String suffix;

            public DialTaskCallable(String suffix, DialTaskInfo task) {
                this.task = task;
                this.suffix = suffix;
            }

            /**
             * Returns null for a null task or one without tactics, and also when any exception
             * escapes the steps below, so an error partway through yields no result at all. All
             * ping tactics finish before any website tactic starts.
             */
            public DialResult runTask() {
                if (task == null || task.getTactics() == null) {
                    return null;
                }

                try {
                    // Created per call, so the callables that run at the same time never share a
                    // SimpleDateFormat, which is not thread-safe.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    DialResult result = new DialResult();
                    result.setTaskId(task.getTaskId());
                    result.setKafkaUrl(task.getKafkaUrl());
                    result.setKafkaTopic(task.getKafkaTopic());
                    String time = sdf.format(System.currentTimeMillis());
                    result.setCollectTime(time);

                    List<PingTactic> pingTactics = task.getTactics().getPingTactics();
                    List<WebsiteTactic> websiteTactics = task.getTactics().getWebsiteTactics();

                    if (pingTactics != null && pingTactics.size() > 0) {
                        List<PingResult> pingResults = new ArrayList<>();
                        // Up to five ping tactics run at once for this task; together with the
                        // outer pool of five tasks, that allows up to 25 ping workers at the same
                        // time.
                        ExecutorService executorService = Executors.newFixedThreadPool(5);
                        List<FutureTask<PingResult>> tasks = new ArrayList<>();
                        for (PingTactic tac : pingTactics) {
                            // This edits the tactic object in place. Example: target6 "fe80::1"
                            // with suffix "wlan0" becomes "fe80::1%wlan0".
                            if (!TextUtils.isEmpty(tac.getTarget6()) && !TextUtils.isEmpty(suffix)) {
                                tac.setTarget6(tac.getTarget6() + "%" + suffix);
                            }
                            PingTask pingTask = new PingTask(tac);

                            FutureTask<PingResult> futureTask = new FutureTask<>(pingTask);
                            tasks.add(futureTask);

                            executorService.submit(futureTask);
                        }
                        // Null ping results are left out, so the list can be shorter than the
                        // tactic list, but it keeps tactic order.
                        for (FutureTask<PingResult> t : tasks) {
                            try {
                                PingResult pr = t.get();
                                if (pr != null) {
                                    pingResults.add(pr);
                                }
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        executorService.shutdown();
                        result.setPingResults(pingResults);
                    }

                    if (websiteTactics != null && websiteTactics.size() > 0) {
                        List<WebsiteResult> websiteResults = new ArrayList<>();
                        // A single-thread pool, so the website tactics of one task run one after
                        // another in list order, while different tasks can still test websites in
                        // parallel.
                        ExecutorService executorService = Executors.newFixedThreadPool(1);
                        List<FutureTask<WebsiteResult>> tasks = new ArrayList<>();
                        for (WebsiteTactic tac : websiteTactics) {
                            WebsiteTask websiteTask = new WebsiteTask(tac);

                            FutureTask<WebsiteResult> futureTask = new FutureTask<>(websiteTask);
                            tasks.add(futureTask);

                            executorService.submit(futureTask);
                        }
                        for (FutureTask<WebsiteResult> t : tasks) {
                            try {
                                WebsiteResult wr = t.get();
                                if (wr != null) {
                                    websiteResults.add(wr);
                                }
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        executorService.shutdown();
                        result.setWebsiteResults(websiteResults);
                    }

                    // Either result list can still be null here when its tactic list was null or
                    // empty.
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * Called by the FutureTask on a pool thread; any exception is already handled inside
             * runTask.
             */
            @Override
            public DialResult call() {
                return runTask();
            }
        }

        /**
         * Asks the server for this device's tasks and parses them. It returns null on a request
         * failure, a non-200 code, an empty body, a status other than 1, an empty task array, or
         * any JSON error in the task list. A required string field missing from any task or tactic
         * discards the whole list, not just that entry.
         */
        private List<DialTaskInfo> fetchDialTasks() {
            try {
                //*************************构建请求参数*****************************
                JSONObject jsonObject = new JSONObject();
                // Fixed requester code; reportResult sends the same value with every record.
                jsonObject.put("requester", "4");
                if (MeltaRa.getUserInfo() != null) {
                    jsonObject.put("factory", MeltaRa.getUserInfo().getSpid());
                }

                // Strategy read back through SpUtil; probeId is sent only when a stored strategy
                // exists.
                StrategyData data = (StrategyData) SpUtil.get("COM_MELTARA_SCSP_STRATEGY");
                if (data != null) {
                    jsonObject.put("probeId", data.getProbeId());
                }

                //ipv6信息
                IpUtil.IpIpData ipv6IpData = IpUtil.getIpv6(null, 3000);
                if (ipv6IpData != null) {
                    // Example of the value sent: IP 2001:db8::1, port 5000 and time 12 give
                    // "[2001:db8::1]:5000:12".
                    String ipv6addr = "[" + ipv6IpData.getIp() + "]:" + ipv6IpData.getPort() + ":" + ipv6IpData.getTime();
                    jsonObject.put("ipv6", ipv6addr);
                }

                jsonObject.put("version", "1.5.0");

                // The body is the JSON request built above, so the request declares JSON in UTF-8.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json;charset=UTF-8");

                //**************************请求IDC分发拨测任务***************************
                HttpUtil.HttpResponseData httpResponseData = HttpUtil.postSync("https://tac.example:8443/idcSdkDialServer/idc/getDial",
                        jsonObject.toString(), 5000, 5000, 2, headers);

                // Only HTTP 200 is accepted; any other code or a null response falls through to
                // return null.
                if (httpResponseData != null && httpResponseData.getRespCode() == 200) {
                    String ret = httpResponseData.getRespData();
                    if (!TextUtils.isEmpty(ret)) {
                        JSONObject rjo = new JSONObject(ret);
                        // getInt throws when status is missing or not numeric, and the outer
                        // handler catches that and returns null.
                        if (rjo != null && rjo.getInt("status") == 1) {
                            JSONObject dataj = rjo.getJSONObject("data");
                            if (dataj == null) {
                                return null;
                            }
                            // The interval is counted in seconds and is stored before the task
                            // list is parsed, so the next-run gate moves forward even when parsing
                            // later fails or the list is empty. Example: intervalTime 3600 read at
                            // time T sets the next test time to T + 3,600,000 ms.
                            long t = dataj.getLong("intervalTime");
                            SpUtil.saveLong(KEY_NEXT_TEST_TIME, System.currentTimeMillis() + (t * 1000));

                            // From here on, any exception discards every task parsed so far and
                            // returns null.
                            try {
                                JSONArray taskArray = dataj.getJSONArray("dialTaskList");
                                if (taskArray != null && taskArray.length() > 0) {
                                    List<DialTaskInfo> taskInfos = new ArrayList<>();
                                    for (int i = 0; i < taskArray.length(); i++) {
                                        JSONObject taskObj = taskArray.getJSONObject(i);
                                        if (taskObj != null) {
                                            DialTaskInfo taskInfo = new DialTaskInfo();
                                            String taskId = taskObj.getString("taskId");
                                            String kafkaUrl = taskObj.getString("kafkaUrl");
                                            String kafkaTopic = taskObj.getString("kafkaTopic");
                                            taskInfo.setTaskId(taskId);
                                            taskInfo.setKafkaUrl(kafkaUrl);
                                            taskInfo.setKafkaTopic(kafkaTopic);

                                            // getJSONObject throws when dialTactics is missing,
                                            // which ends parsing of the whole list through the
                                            // catch below.
                                            JSONObject tactics = taskObj.getJSONObject("dialTactics");
                                            if (tactics != null) {
                                                DialTactics dialTactics = new DialTactics();
                                                // gameTactics and websiteTactics are each optional:
                                                // the exception for a missing array is swallowed and
                                                // only leaves that tactic list null.
                                                JSONArray gameTactics = null;
                                                try {
                                                    gameTactics = tactics.getJSONArray("gameTactics");
                                                } catch (Exception e) {

                                                }
                                                if (gameTactics != null && gameTactics.length() > 0) {
                                                    List<PingTactic> pingTactics = new ArrayList<>();
                                                    for (int j = 0; j < gameTactics.length(); j++) {
                                                        JSONObject tactic = gameTactics.getJSONObject(j);
                                                        if (tactic != null) {
                                                            PingTactic pingTactic = new PingTactic();
                                                            // All four strings are required; a missing one
                                                            // throws and ends parsing of the whole list.
                                                            String target = tactic.getString("target");
                                                            String target6 = tactic.getString("target6");
                                                            String busiType = tactic.getString("busiType");
                                                            String type = tactic.getString("type");
                                                            // The params block is optional per tactic: if it or
                                                            // any of its keys is missing, the error is printed
                                                            // and the tactic is kept without ping params,
                                                            // because they are set only after every key was
                                                            // read.
                                                            try {
                                                                JSONObject params = tactic.getJSONObject("params");
                                                                if (params != null) {
                                                                    int times = params.getInt("times");
                                                                    int size = params.getInt("size");
                                                                    int maxTtl = params.getInt("maxttl");
                                                                    int interval = params.getInt("interval");
                                                                    // The server value is divided by 1000 with integer
                                                                    // division and raised to at least 1. Example: 2500
                                                                    // becomes 2, and 800 becomes 0 and is then raised to
                                                                    // 1.
                                                                    int timeout = params.getInt("timeout") / 1000;
                                                                    if (timeout <= 0)timeout = 1;
                                                                    String paramsType = params.getString("type");


                                                                    PingTactic.PingParams pingParams = new PingTactic.PingParams();
                                                                    pingParams.setTimes(times);
                                                                    pingParams.setSize(size);
                                                                    pingParams.setMaxTtl(maxTtl);
                                                                    pingParams.setInterval(interval);
                                                                    pingParams.setTimeout(timeout);
                                                                    pingParams.setType(paramsType);
                                                                    pingTactic.setPingParams(pingParams);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            pingTactic.setTarget(target);
                                                            pingTactic.setTarget6(target6);
                                                            pingTactic.setBusiType(busiType);
                                                            pingTactic.setType(type);
                                                            pingTactics.add(pingTactic);
                                                        }
                                                    }
                                                    // Set only for a non-empty array, so an empty one
                                                    // leaves the ping tactic list null, just like a
                                                    // missing one.
                                                    dialTactics.setPingTactics(pingTactics);
                                                }

                                                JSONArray websiteTactics = null;

                                                try {
                                                    websiteTactics = tactics.getJSONArray("websiteTactics");
                                                } catch (Exception e) {
                                                }
                                                if (websiteTactics != null && websiteTactics.length() > 0) {
                                                    List<WebsiteTactic> tacticList = new ArrayList<>();
                                                    for (int j = 0; j < websiteTactics.length(); j++) {
                                                        JSONObject tactic = websiteTactics.getJSONObject(j);
                                                        if (tactic != null) {
                                                            WebsiteTactic websiteTactic = new WebsiteTactic();
                                                            // netIndustry is required here on top of the four
                                                            // fields that ping tactics need.
                                                            String target = tactic.getString("target");
                                                            String target6 = tactic.getString("target6");
                                                            String busiType = tactic.getString("busiType");
                                                            String type = tactic.getString("type");
                                                            String industry = tactic.getString("netIndustry");
                                                            websiteTactic.setTarget(target);
                                                            websiteTactic.setTarget6(target6);
                                                            websiteTactic.setBusiType(busiType);
                                                            websiteTactic.setType(type);
                                                            websiteTactic.setNetIndustry(industry);
                                                            tacticList.add(websiteTactic);
                                                        }
                                                    }
                                                    dialTactics.setWebsiteTactics(tacticList);
                                                }

                                                taskInfo.setTactics(dialTactics);

                                            }
                                            taskInfos.add(taskInfo);
                                        }
                                    }
                                    return taskInfos;
                                } else {
                                    return null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                }
                // Reached for a non-200 response, an empty body, or a status other than 1.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Builds one JSON record per task result and sends it; a null result, from a task without
         * tactics or one that failed, is skipped.
         */
        private void reportResult(DialResult result, IpInfo ipInfo) {

            if (result == null) return;
            try {
                // reportTime is taken now, so it is later than collectTime by roughly the time the
                // tests took to run.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                UserInfo userInfo = MeltaRa.getUserInfo();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("collectTime", result.getCollectTime());
                jsonObject.put("dialTaskId", result.getTaskId());
                jsonObject.put("reportTime", sdf.format(System.currentTimeMillis()));
                // Same requester code as the fetch request.
                jsonObject.put("requester", "4");


                // 探针版本
                jsonObject.put("probeVersion", "1.5.0");

                // 用户信息
                if (userInfo != null) {
                    // Written only when user info is available, so these three keys can be absent.
                    jsonObject.put("factory", userInfo.getSpid());
                    jsonObject.put("clientFactory", userInfo.getManufacturer()); // 硬件厂商
                    jsonObject.put("clientModel", userInfo.getModel()); // 机型
                }

                // 上报消息类型
                jsonObject.put("dataType", "202");
                // 网络类型
                switch (NetUtil.getNetType(MeltaRa.context)) {// 网络类型
                    // NetUtil codes are mapped to other report codes: -1 and 0 become "0", 1
                    // becomes "3", 2 becomes "1" and 3 becomes "2"; any other code leaves netType
                    // out of the record.
                    case -1:
                    case 0:
                        jsonObject.put("netType", "0");
                        break;
                    case 1:
                        jsonObject.put("netType", "3");
                        break;
                    case 2:
                        jsonObject.put("netType", "1");
                        break;
                    case 3:
                        jsonObject.put("netType", "2");
                        break;
                    default:
                        break;

                }
                // Same stored strategy that fetchDialTasks read; its operator, location and probe
                // fields are copied only when it exists.
                StrategyData data = (StrategyData) SpUtil.get("COM_MELTARA_SCSP_STRATEGY");
                if (data != null) {
                    jsonObject.put("optName", data.getOpt());    // 运营商
                    jsonObject.put("city", data.getCity());      // 城市
                    jsonObject.put("province", data.getProvince());  // 省份
                    jsonObject.put("area", data.getArea());    // 地域
                    jsonObject.put("probeId", data.getProbeId()); // 探针ID
                }

                if (ipInfo != null) {
                    JSONObject ipInfoJson = new JSONObject();
                    // JSONObject.put drops a key whose value is null, so an address whose lookup
                    // failed is left out instead of being written as JSON null.
                    ipInfoJson.put("intranetIpv4", ipInfo.getIntranetIpv4());
                    ipInfoJson.put("intranetIpv6", ipInfo.getIntranetIpv6());
                    ipInfoJson.put("ipv4", ipInfo.getIpv4());
                    ipInfoJson.put("ipv6", ipInfo.getIpv6());
                    ipInfoJson.put("ipv4Port", ipInfo.getIpv4Port());
                    ipInfoJson.put("ipv6Port", ipInfo.getIpv6Port());
                    jsonObject.put("ipInfo", ipInfoJson);
                }

                // Each ping result becomes one object whose ping, ping6, traceroute6 and
                // traceroute sections are each added only when that data exists.
                if (result.getPingResults() != null && result.getPingResults().size() > 0) {
                    JSONArray parray = new JSONArray();
                    List<PingResult> pingResults = result.getPingResults();
                    for (PingResult p : pingResults) {
                        JSONObject pjo = new JSONObject();
                        pjo.put("target", p.getTarget());
                        pjo.put("target6", p.getTarget6());
                        pjo.put("busiType", p.getBusiType());
                        pjo.put("ip", p.getIp());
                        pjo.put("ip6", p.getIp6());

                        JSONObject pingJson = new JSONObject();
                        IpUtil.PingData pingData = p.getPingData();
                        // errcode is 0 when getTotal is above zero and 1 otherwise; delay, loss
                        // and jitter are copied as given.
                        if (pingData != null) {
                            pingJson.put("delay", pingData.getAvg());
                            pingJson.put("loss", pingData.getLossRate());
                            pingJson.put("jitter", pingData.getMdev());
                            if (pingData.getTotal() > 0) {
                                pingJson.put("errcode", 0);
                            } else {
                                pingJson.put("errcode", 1);
                            }
                            pjo.put("ping", pingJson);
                        }

                        JSONObject ping6Json = new JSONObject();
                        IpUtil.PingData ping6Data = p.getPing6Data();
                        if (ping6Data != null) {
                            ping6Json.put("delay", ping6Data.getAvg());
                            ping6Json.put("loss", ping6Data.getLossRate());
                            ping6Json.put("jitter", ping6Data.getMdev());
                            if (ping6Data.getTotal() > 0) {
                                ping6Json.put("errcode", 0);
                            } else {
                                ping6Json.put("errcode", 1);
                            }
                            pjo.put("ping6", ping6Json);
                        }

                        PingUtil.TracerouteData traceroute6Data = p.getTraceroute6Data();
                        // Hops become three parallel comma-separated strings in list order, each
                        // ending with a trailing comma. Example with two hops where the second has
                        // no address: ip "2001:db8::1,::," and lost "0.00,33.33,".
                        if (traceroute6Data != null && traceroute6Data.getList() != null && traceroute6Data.getList().size() > 0) {
                            JSONObject trajo = new JSONObject();
                            StringBuffer iplist = new StringBuffer();
                            StringBuffer timelist = new StringBuffer();
                            StringBuffer losslist = new StringBuffer();
                            List<PingUtil.TracerouteData.TracerouteTtlData> trlist = traceroute6Data.getList();
                            for (PingUtil.TracerouteData.TracerouteTtlData ttl : trlist) {
                                if (!TextUtils.isEmpty(ttl.getFromIp())) {
                                    iplist.append(ttl.getFromIp() + ",");
                                } else {
                                    iplist.append(UNSPECIFIED_IPV6 + ",");
                                }
                                timelist.append(ttl.getTime() + ",");
                                // Loss is 100 times the share of probes without a reply. Example:
                                // 2 replies out of 3 probes gives 100 * (1 - 2/3.0), which formats
                                // as 33.33.
                                double los = 100 * (1 - (ttl.getSuc() / (double) ttl.getTotal()));
                                losslist.append(String.format("%.2f,", los));
                            }
                            trajo.put("ip", iplist.toString());
                            trajo.put("delay", timelist.toString());
                            trajo.put("lost", losslist.toString());
                            pjo.put("traceroute6", trajo);
                        }

                        // Built the same way as the IPv6 traceroute above, apart from the
                        // placeholder used for a hop with no address.
                        PingUtil.TracerouteData traceroute = p.getTracerouteData();
                        if (traceroute != null && traceroute.getList() != null && traceroute.getList().size() > 0) {
                            JSONObject trajo = new JSONObject();
                            StringBuffer iplist = new StringBuffer();
                            StringBuffer timelist = new StringBuffer();
                            StringBuffer losslist = new StringBuffer();
                            List<PingUtil.TracerouteData.TracerouteTtlData> trlist = traceroute.getList();
                            for (PingUtil.TracerouteData.TracerouteTtlData ttl : trlist) {
                                if (!TextUtils.isEmpty(ttl.getFromIp())) {
                                    iplist.append(ttl.getFromIp() + ",");
                                } else {
                                    // IPv4 counterpart of the "::" placeholder for a hop with no
                                    // source address.
                                    iplist.append("0.0.0.0,");
                                }
                                timelist.append(ttl.getTime() + ",");
                                double los = 100 * (1 - (ttl.getSuc() / (double) ttl.getTotal()));
                                losslist.append(String.format("%.2f,", los));
                            }
                            trajo.put("ip", iplist.toString());
                            trajo.put("delay", timelist.toString());
                            trajo.put("lost", losslist.toString());
                            pjo.put("traceroute", trajo);
                        }
                        parray.put(pjo);
                    }

                    // The array goes under gameTactics, the same name the server used for ping
                    // tactics in the task list.
                    jsonObject.put("gameTactics", parray);
                }

                // Website results become objects whose http and http6 sections hold the same DNS,
                // TCP, first-package, status code and page fields for IPv4 and for IPv6; each
                // section is added only when its result exists.
                if (result.getWebsiteResults() != null && result.getWebsiteResults().size() > 0) {
                    List<WebsiteResult> results = result.getWebsiteResults();
                    JSONArray parray = new JSONArray();
                    for (WebsiteResult p : results) {
                        JSONObject pjo = new JSONObject();
                        pjo.put("busiType", p.getBusiType());
                        pjo.put("target", p.getTarget());
                        pjo.put("target6", p.getTarget6());
                        pjo.put("ip", p.getIp());
                        pjo.put("ip6", p.getIp6());

                        if (p.getHttp() != null) {
                            HttpResult httpResult = p.getHttp();
                            JSONObject httpJson = new JSONObject();
                            httpJson.put("realIp", httpResult.getRealIp());
                            httpJson.put("dnsDelay", httpResult.getDnsDelay());
                            httpJson.put("tcpDelay", httpResult.getTcpDelay());
                            httpJson.put("firstPackageDelay", httpResult.getFirstPackageDelay());
                            httpJson.put("httpCode", httpResult.getHttpCode());

                            httpJson.put("basePageSize", httpResult.getBasePageSize());
                            httpJson.put("basePageTime", httpResult.getBasePageTime());
                            httpJson.put("basePageRate", httpResult.getBasePageRate());
                            pjo.put("http", httpJson);
                        }

                        // Same fields as the http section, taken from the IPv6 result.
                        if (p.getHttp6() != null) {
                            HttpResult httpResult = p.getHttp6();
                            JSONObject httpJson = new JSONObject();
                            httpJson.put("realIp", httpResult.getRealIp());
                            httpJson.put("dnsDelay", httpResult.getDnsDelay());
                            httpJson.put("tcpDelay", httpResult.getTcpDelay());
                            httpJson.put("firstPackageDelay", httpResult.getFirstPackageDelay());
                            httpJson.put("httpCode", httpResult.getHttpCode());

                            httpJson.put("basePageSize", httpResult.getBasePageSize());
                            httpJson.put("basePageTime", httpResult.getBasePageTime());
                            httpJson.put("basePageRate", httpResult.getBasePageRate());
                            pjo.put("http6", httpJson);
                        }

                        parray.put(pjo);
                    }

                    jsonObject.put("websiteTactics", parray);
                }

                // Each result goes to the Kafka URL and topic of its own task. Any exception while
                // building or sending is printed, and the record is not sent.
                KafkaUtil.reportData(MeltaRa.context, result.getKafkaUrl(), result.getKafkaTopic(), jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Private, so getInstance is the only way to get the object.
     */
    private IpDialTester() {
    }

    /**
     * Creates the single instance on the first call; later calls return that same instance.
     */
    public static IpDialTester getInstance() {
        synchronized ("IpTest") {
            if (null == instance) {
                instance = new IpDialTester();
            }
        }
        return instance;
    }

    /**
     * Starts a test cycle only when the stored next-test time has passed; with no stored value the
     * default 0 lets the first call run. The calling thread then blocks until the task signals
     * completion or 60 seconds pass, whichever comes first. A timeout does not cancel the task.
     */
    public void runTest() {
        long nextTestTime = SpUtil.getLong(KEY_NEXT_TEST_TIME, 0);
        if (System.currentTimeMillis() >= nextTestTime) {

            CountDownLatch latch = new CountDownLatch(1);
            DialTask dialTask = new DialTask(latch);
            // Runs on the shared AsyncTask thread pool, so this task does not wait behind
            // AsyncTasks on the serial executor.
            dialTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            try {
                // The boolean result of await is ignored, so callers cannot tell a finished run
                // from a timed-out one.
                latch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
