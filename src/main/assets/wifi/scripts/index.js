// Lists /files, downloads /files/<md5>, deletes through POST /files/<md5> (_method=delete) and
// uploads one file per POST /files (the name part first), polling /progress/<name>.
function loadFiles() {
    fetch('/files').then(function (r) { return r.json(); }).then(function (files) {
        var rows = document.getElementById('files');
        rows.innerHTML = '';
        files.forEach(function (f) {
            var tr = document.createElement('tr');
            tr.innerHTML = '<td><a href="/files/' + f.md5 + '"></a></td><td>' + f.size +
                '</td><td><button>删除</button></td>';
            tr.querySelector('a').textContent = f.name;
            tr.querySelector('button').onclick = function () {
                fetch('/files/' + f.md5, {method: 'POST', body: new URLSearchParams({_method: 'delete'})})
                    .then(function (r) { return r.text(); }).then(function (t) { alert(t); loadFiles(); });
            };
            rows.appendChild(tr);
        });
    });
}

document.getElementById('upload').onsubmit = function (e) {
    e.preventDefault();
    var file = document.getElementById('file').files[0];
    if (!file) return;
    var data = new FormData();
    data.append('fileName', encodeURIComponent(file.name));
    data.append('file', file);
    var progress = document.getElementById('progress');
    var timer = setInterval(function () {
        fetch('/progress/' + encodeURIComponent(file.name)).then(function (r) { return r.json(); })
            .then(function (p) { progress.textContent = p.size ? p.size + ' B' : ''; });
    }, 500);
    fetch('/files', {method: 'POST', body: data}).then(function () {
        clearInterval(timer);
        progress.textContent = '完成';
        loadFiles();
    });
};

loadFiles();
