// The config page's script: shows the player's settings and saves the CMS address through the
// Android bridge.
(function () {
    var settings = JSON.parse(Android.getSettings());
    document.getElementById('hardwareKey').textContent = settings.hardwareKey || '';
    document.getElementById('licenceType').textContent = settings.licenceType || 'none';
    document.getElementById('cmsAddress').value = settings.cmsAddress || '';

    document.getElementById('settings').addEventListener('submit', function (event) {
        event.preventDefault();
        var saved = Android.saveSettings(document.getElementById('cmsAddress').value.trim());
        document.getElementById('status').textContent = saved ? 'Saved' : 'Enter a CMS address';
    });

    document.getElementById('licence').addEventListener('click', function () {
        Android.openLicence();
    });
})();
