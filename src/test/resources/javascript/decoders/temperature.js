/* Decodes a temperature payload: tenths of degree, in hexadecimal */
function decode(payload, dataMessage) {
  // the whole data message comes as a JSON string
  var message = JSON.parse(dataMessage);
  return JSON.stringify({
    temperature: parseInt(payload, 16) / 10,
    source: message.source,
    unit: "http://example.com/celsius" // a URL is no comment
  });
}
