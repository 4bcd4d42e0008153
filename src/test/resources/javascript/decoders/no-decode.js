function parse(payload) {
  return JSON.stringify({raw: payload});
}
