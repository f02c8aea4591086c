/* The self-update log page: the status of one upgrade, each step's log and its DM packages, all
 * through mdbSetting.do. Texts are the page's language entries, fetched from the server. */
(function () {
    var params = new URLSearchParams(location.search);
    var lang = params.get('lang') || '';
    var updateId = params.get('updateId');
    var entries = {};
    var running = false;
    var current = 0;
    var STEPS = ['APPSTORE_UPDATE', 'STATIC_RESOURCE', 'DATACENTER_UPDATE'];
    var STATUS_NAMES = {WAITING: 'js_3', RUNNING: 'js_4', SUCCESS: 'js_5', FAILED: 'js_6', TIMEOUT: 'js_7',
        STOPPED: 'js_8', READY: 'js_9'};

    function $(id) { return document.getElementById(id); }

    function t(key) { return entries['${selfUpdateLogs_' + key + '}'] || key; }

    function api(type, data) {
        var body = new URLSearchParams(data || {});
        body.set('type', type);
        if (lang) body.set('lang', lang);
        return fetch('mdbSetting.do', {method: 'POST', body: body})
            .then(function (r) { return r.json(); }, function () { throw new Error(t('js_24')); })
            .then(function (res) {
                if (res.errorcode !== '100') throw new Error(res.description);
                return res;
            });
    }

    function data(res) { return res.data ? JSON.parse(res.data) : null; }

    function fail(e) {
        $('message').textContent = e.message;
        $('message').className = 'message error';
    }

    function duration(ms) {
        if (ms < 1000) return ms + t('js_26');
        var s = Math.floor(ms / 1000), text = '';
        if (s >= 3600) text += Math.floor(s / 3600) + t('js_28');
        if (s >= 60) text += Math.floor(s % 3600 / 60) + t('js_27');
        return text + s % 60 + t('js_25');
    }

    function showStep(i) {
        current = i;
        Array.prototype.forEach.call($('steps').children, function (b, j) { b.classList.toggle('active', i === j); });
        return api('showSegLogs', {updateId: updateId, processCode: STEPS[i]}).then(function (res) {
            $('log').textContent = data(res).join('\n');
        });
    }

    function showDmLog(type, dm) {
        api(type, {updateId: updateId, id: dm.id, taskId: dm.taskId}).then(function (res) {
            $('dmTitle').textContent = dm.name;
            $('dmLog').textContent = type === 'showDmLog' ? res.data : data(res).logs;
            $('dmDialog').classList.remove('hidden');
        }).catch(fail);
    }

    function load() {
        api('showStatus', {updateId: updateId}).then(function (res) {
            var s = data(res);
            running = s.status === 'RUNNING';
            $('status').textContent = t('js_17') + ': ' + t(STATUS_NAMES[s.status] || 'js_15');
            $('time').textContent = s.startTime ? new Date(s.startTime).toLocaleString() : t('js_15');
            $('cost').textContent = t('js_14') + (s.startTime ? duration((s.endTime || Date.now()) - s.startTime) : t('js_15'));
            return api('showLogs', {updateId: updateId});
        }).then(function (res) {
            $('log').textContent = data(res)[current].join('\n');
            return api('showDms', {updateId: updateId});
        }).then(function (res) {
            $('dms').innerHTML = '';
            data(res).forEach(function (dm) {
                var row = $('dms').insertRow();
                row.insertCell().textContent = dm.name;
                row.insertCell().textContent = t(STATUS_NAMES[dm.status] || 'js_15');
                row.insertCell().textContent = dm.endTime ? duration(dm.endTime - dm.startTime) : t('js_15');
                var ops = row.insertCell();
                [['js_20', 'showDmLog'], ['js_22', 'showDmLogFromCosmic']].forEach(function (op) {
                    var a = document.createElement('a');
                    a.textContent = t(op[0]);
                    a.onclick = function () { showDmLog(op[1], dm); };
                    ops.appendChild(a);
                });
            });
            $('loading').classList.add('hidden');
            if (running) setTimeout(load, 2000);
        }).catch(function (e) {
            $('loading').classList.add('hidden');
            fail(e);
        });
    }

    $('dmClose').onclick = function () { $('dmDialog').classList.add('hidden'); };
    $('lang').onchange = function () {
        if (running) {
            alert(t('js_12'));
            $('lang').value = lang || 'zh_CN';
            return;
        }
        params.set('lang', $('lang').value);
        location.search = params.toString();
    };

    api('getSelfUpdateLogsLanguageEntry').then(function (res) {
        entries = data(res);
        document.title = t('html_0');
        document.querySelector('.header h1').textContent = t('html_0');
        $('loading').textContent = t('html_1');
    }).catch(function () { fail(new Error(t('js_11'))); }).then(function () {
        $('title').textContent = t('js_13') + ' ' + updateId;
        $('stepsTitle').textContent = t('js_21');
        ['colName', 'colStatus', 'colTime', 'colOp'].forEach(function (id, i) { $(id).textContent = t('js_' + (16 + i)); });
        $('dmClose').textContent = t('js_23');
        STEPS.forEach(function (step, i) {
            var b = document.createElement('button');
            b.textContent = t('js_' + i);
            b.onclick = function () { showStep(i).catch(fail); };
            $('steps').appendChild(b);
        });
        $('steps').firstChild.classList.add('active');
        return api('getLanguage').then(function (res) {
            var langs = data(res);
            Object.keys(langs).forEach(function (k) { $('lang').add(new Option(langs[k], k)); });
            $('lang').value = lang || 'zh_CN';
        }).catch(function () { fail(new Error(t('js_10'))); });
    }).then(load);
})();
