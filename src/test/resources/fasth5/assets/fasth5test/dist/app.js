console.log("offline");
