console.log("tampered");
