// Inserted by HtmlMessageFragment before each </script> of an HTML in-app message: the message's own script drives
// the SDK through repro:// links (InAppWebTracker) and reads the native values (JavaScriptIntegrator).
var Repro = window.Repro || (function () {
  function call(method, path, data) {
    window.location.href = 'repro://' + method + (path ? '/' + path : '') +
        (data === undefined ? '' : '?data=' + encodeURIComponent(JSON.stringify(data)));
  }
  function nativeValues() {
    var nativeInterface = window.__repro_native_interface;
    var values = nativeInterface ? nativeInterface.getValues() : null;
    return values ? JSON.parse(values) : {};
  }
  return {
    track: function (name, properties) {
      var data = {name: name};
      if (properties !== undefined) {
        data.properties = JSON.stringify(properties);
      }
      call('track', 'custom', data);
    },
    trackStandardEvent: function (eventName, properties) {
      call('track', 'standard/' + eventName, {properties: properties || {}});
    },
    setStandardUserProfile: function (type, value) {
      call('setUserProfile', 'standard/' + type, {value: value});
    },
    setCustomUserProfile: function (type, key, value) {
      call('setUserProfile', 'custom/' + type, {key: key, value: value});
    },
    clickCta: function (ctaNumber, params) {
      var data = params || {};
      if (ctaNumber !== undefined) {
        data.ctaNumber = ctaNumber;
      }
      call('clickCta', null, data);
    },
    closeDialog: function () {
      call('closeDialog');
    },
    getUserId: function () {
      return nativeValues().__repro_user_id;
    },
    getUserProfile: function () {
      return nativeValues().__repro_user_profile;
    },
    getDeviceInfo: function () {
      return nativeValues().__repro_device_info;
    },
    getSilverEggRecommendations: function () {
      return nativeValues().__silver_egg_recommendations;
    }
  };
})();
window.Repro = Repro;
Repro.triggeredEventProperties = null;
