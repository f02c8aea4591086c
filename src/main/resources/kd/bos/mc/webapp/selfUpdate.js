/* The self-update page: patch, environment check, static-resource server and the upgrade itself,
 * all through mdbSetting.do. Texts are the page's language entries, fetched from the server. */
(function () {
    var params = new URLSearchParams(location.search);
    var lang = params.get('lang') || '';
    var entries = {};
    var updateId = null;
    var running = false;
    var STEP_NAMES = {APPSTORE_UPDATE: 'js_48', STATIC_RESOURCE: 'js_49', DATACENTER_UPDATE: 'js_50'};
    var STATUS_NAMES = {WAITING: 'js_51', RUNNING: 'js_52', SUCCESS: 'js_53', FAILED: 'js_54', TIMEOUT: 'js_55',
        STOPPED: 'js_56'};

    function $(id) { return document.getElementById(id); }

    function t(key) { return entries['${selfUpdate_' + key + '}'] || key; }

    function localize() {
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT);
        var replace = function (s) { return s.replace(/\$\{selfUpdate_[a-z]+_\d+\}/g, function (k) { return entries[k] || k; }); };
        while (walker.nextNode()) {
            if (walker.currentNode.parentNode.nodeName !== 'SCRIPT') walker.currentNode.nodeValue = replace(walker.currentNode.nodeValue);
        }
        document.querySelectorAll('[placeholder]').forEach(function (e) { e.placeholder = replace(e.placeholder); });
        document.title = replace(document.title);
    }

    function api(type, data) {
        var body = new URLSearchParams(data || {});
        body.set('type', type);
        if (lang) body.set('lang', lang);
        $('loading').classList.remove('hidden');
        return fetch('mdbSetting.do', {method: 'POST', body: body})
            .then(function (r) { return r.json(); }, function () { throw new Error(t('js_29')); })
            .then(function (res) {
                $('loading').classList.add('hidden');
                if (res.errorcode !== '100' && res.errorcode !== '101') throw new Error(res.description);
                return res;
            }, function (e) { $('loading').classList.add('hidden'); throw e; });
    }

    function data(res) { return res.data ? JSON.parse(res.data) : null; }

    function message(el, text, kind) {
        el.textContent = text;
        el.className = 'message ' + (kind || 'error');
    }

    function fail(e) { message($('message'), e.message); }

    function show(id) {
        ['patch', 'check', 'run'].forEach(function (v) { $(v).classList.toggle('hidden', v !== id); });
        $('message').className = 'message hidden';
    }

    function li(parent, text, cls) {
        var e = document.createElement('li');
        e.textContent = text;
        if (cls) e.className = cls;
        parent.appendChild(e);
        return e;
    }

    function showPatch() {
        show('patch');
        api('showPatchInfo').then(function (res) {
            var info = data(res);
            $('patchDesc').textContent = info.description || t('js_4');
            $('patchDate').textContent = t('js_5') + (info.releaseDate || '');
            $('products').innerHTML = '';
            (info.products || []).forEach(function (p) {
                li($('products'), (p.productName || p.productNumber) + ' ' + t('js_6') + p.productVersion);
            });
            return api('checkVersions');
        }).then(function (res) {
            if (res.errorcode === '101') message($('message'), res.desc, 'warn');
        }).catch(fail);
    }

    function showCheck() {
        show('check');
        $('checkState').textContent = t('js_9');
        $('checks').innerHTML = '';
        li($('checks'), t('js_10'));
        $('start').disabled = true;
        api('showValidation').then(function (res) {
            var result = data(res);
            $('checks').innerHTML = '';
            result.data.forEach(function (item) {
                if (typeof item === 'string') {
                    li($('checks'), item);
                    return;
                }
                var e = li($('checks'), t('js_11') + ': ' + (item.message || []).join('; '), 'failed');
                var edit = document.createElement('a');
                edit.textContent = t('js_15');
                edit.onclick = function () { openRs(item.serverType); };
                e.appendChild(edit);
            });
            $('checkState').textContent = result.success ? t('js_13') : t('js_16');
            $('start').disabled = !result.success;
        }).catch(fail);
    }

    var RS_FIELDS = {machineName: ['rsName', 'js_32'], ip: ['rsIp', 'js_33'], port: ['rsPort', 'js_35'],
        username: ['rsUser', 'js_37'], password: ['rsPassword', 'js_39'], path: ['rsPath', 'js_41']};
    var rsMachineId = '';

    function openRs(serverType) {
        $('rsDialog').classList.remove('hidden');
        $('rsMessage').className = 'message hidden';
        api('getMcRsConfigs', {serverType: serverType || ''}).then(function (res) {
            var conf = data(res) || {};
            rsMachineId = conf.machineId || '';
            Object.keys(RS_FIELDS).forEach(function (k) { $(RS_FIELDS[k][0]).value = conf[k] == null ? '' : conf[k]; });
        }).catch(function () { message($('rsMessage'), t('js_45')); });
    }

    function rsForm() {
        var form = {machineId: rsMachineId};
        for (var k in RS_FIELDS) {
            form[k] = $(RS_FIELDS[k][0]).value.trim();
            if (!form[k]) throw new Error(t(RS_FIELDS[k][1]));
        }
        return form;
    }

    function rsCall(type, okText, then) {
        try {
            var form = type === 'saveMcSelfRsPath' ? {path: $('rsPath').value.trim()} : rsForm();
            api(type, form).then(function () {
                message($('rsMessage'), okText, 'ok');
                if (then) then();
            }).catch(function (e) { message($('rsMessage'), e.message); });
        } catch (e) {
            message($('rsMessage'), e.message);
        }
    }

    function startUpgrade() {
        api('showExecution').then(function (res) {
            updateId = data(res).updateId;
            show('run');
            $('runTitle').textContent = t('js_14');
            $('details').href = '?selfUpdateLogs=true&updateId=' + updateId + (lang ? '&lang=' + lang : '');
            poll();
        }).catch(fail);
    }

    function poll() {
        api('showStatus', {updateId: updateId}).then(function (res) {
            var s = data(res);
            $('steps').innerHTML = '';
            (s.steps || []).forEach(function (step) {
                var e = document.createElement('div');
                e.className = 'step ' + step.status;
                e.innerHTML = '<div></div><div class="status"></div>';
                e.firstChild.textContent = t(STEP_NAMES[step.processCode]);
                e.lastChild.textContent = t(STATUS_NAMES[step.status]);
                $('steps').appendChild(e);
            });
            running = s.status === 'RUNNING';
            var titles = {RUNNING: 'js_7', SUCCESS: 'js_22', STOPPED: 'js_17'};
            $('runTitle').textContent = t(titles[s.status] || 'js_21');
            $('stop').classList.toggle('hidden', !running);
            $('login').classList.toggle('hidden', s.status !== 'SUCCESS');
            $('retry').classList.toggle('hidden', running || s.status === 'SUCCESS');
            $('close').classList.toggle('hidden', running || s.status === 'SUCCESS');
            if (running) {
                setTimeout(poll, 1000);
            } else if (s.status === 'SUCCESS') {
                message($('message'), t('js_20'), 'ok');
            }
        }).catch(function () { message($('message'), t('js_18')); });
    }

    function leave() { api('finish').then(function () { location.href = '/'; }).catch(fail); }

    $('skip').onclick = leave;
    $('toCheck').onclick = showCheck;
    $('back').onclick = showPatch;
    $('start').onclick = startUpgrade;
    $('stop').onclick = function () {
        api('stopExecution', {updateId: updateId}).then(function () {
            message($('message'), t('js_26'), 'ok');
            poll();
        }).catch(fail);
    };
    $('retry').onclick = showCheck;
    $('close').onclick = function () { window.close(); };
    $('login').onclick = leave;
    $('rsCancel').onclick = function () { $('rsDialog').classList.add('hidden'); };
    $('rsTest').onclick = function () { rsCall('testMcRsConfigs', t('js_46')); };
    $('rsSave').onclick = function () {
        var pathOnly = !$('rsIp').value.trim() && $('rsPath').value.trim();
        rsCall(pathOnly ? 'saveMcSelfRsPath' : 'saveMcSelfRsConfigs', t('js_47'), function () {
            $('rsDialog').classList.add('hidden');
            showCheck();
        });
    };
    $('lang').onchange = function () {
        if (running) {
            alert(t('js_59'));
            $('lang').value = lang || 'zh_CN';
            return;
        }
        params.set('lang', $('lang').value);
        location.search = params.toString();
    };

    api('getSelfUpdateLanguageEntry').then(function (res) {
        entries = data(res);
        localize();
    }).catch(function () { message($('message'), t('js_58')); }).then(function () {
        return api('getLanguage').then(function (res) {
            var langs = data(res);
            Object.keys(langs).forEach(function (k) { $('lang').add(new Option(langs[k], k)); });
            $('lang').value = lang || 'zh_CN';
        }).catch(function () { message($('message'), t('js_57')); });
    }).then(function () {
        return api('isRunning');
    }).then(function (res) {
        if (data(res)) startUpgrade(); else showPatch();
    }).catch(fail);
})();
