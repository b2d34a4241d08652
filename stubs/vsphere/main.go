// Stand-in for an ESXi host, not part of the program: it serves the vSphere simulator of
// govmomi (Debian's golang-github-vmware-govmomi-dev) with its ESX model over plain HTTP on
// 127.0.0.1, and adds what ESXi answers and the simulator lacks: changeTrackingEnabled false until
// set, a change ID for each disk at each snapshot of a VM that tracks changes, and
// QueryChangedDiskAreas. VSphereFront.java puts HTTPS in front of it; run.sh starts both.
//
// Usage: vsphere-sim USER PASSWORD (prints the address it listens on).
package main

import (
	"bytes"
	"encoding/xml"
	"fmt"
	"io/ioutil"
	"log"
	"math/rand"
	"net"
	"net/http"
	"net/url"
	"os"
	"sync"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/types"
)

const envelope = `<?xml version="1.0" encoding="UTF-8"?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" ` +
	`xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">` +
	`<soapenv:Body>%s</soapenv:Body></soapenv:Envelope>`

// request holds the parts of a SOAP call that this stand-in reads.
type request struct {
	Body struct {
		Method struct {
			XMLName     xml.Name
			This        types.ManagedObjectReference `xml:"_this"`
			Snapshot    types.ManagedObjectReference `xml:"snapshot"`
			DeviceKey   int32                        `xml:"deviceKey"`
			StartOffset int64                        `xml:"startOffset"`
			ChangeID    string                       `xml:"changeId"`
		} `xml:",any"`
	}
}

var (
	mu     sync.Mutex
	issued = map[string]bool{}
)

func main() {
	model := simulator.ESX()
	defer model.Remove()
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}

	// The ESX datacenter also lists a datastore reference that is no object.
	dc := simulator.Map.Any("Datacenter").(*simulator.Datacenter)
	var datastores []types.ManagedObjectReference
	for _, ref := range dc.Datastore {
		if simulator.Map.Get(ref) != nil {
			datastores = append(datastores, ref)
		}
	}
	dc.Datastore = datastores
	trackingOffWhereUnset()

	model.Service.Listen = &url.URL{Host: "127.0.0.1:0", User: url.UserPassword(os.Args[1], os.Args[2])}
	model.Service.NewServer()

	listener, err := net.Listen("tcp", "127.0.0.1:0")
	if err != nil {
		log.Fatal(err)
	}
	fmt.Println(listener.Addr().String())
	log.Fatal(http.Serve(listener, handler(model.Service.ServeMux)))
}

func handler(mux http.Handler) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		body, _ := ioutil.ReadAll(r.Body)
		var req request
		_ = xml.Unmarshal(body, &req)
		method := req.Body.Method

		if method.XMLName.Local == "QueryChangedDiskAreas" {
			mu.Lock()
			defer mu.Unlock()
			queryChangedDiskAreas(w, method.This, method.Snapshot, method.DeviceKey, method.StartOffset, method.ChangeID)
			return
		}

		r.Body = ioutil.NopCloser(bytes.NewReader(body))
		mux.ServeHTTP(w, r)

		switch method.XMLName.Local {
		case "CreateSnapshot_Task":
			mu.Lock()
			defer mu.Unlock()
			issueChangeIDs(method.This)
		case "CreateVM_Task":
			trackingOffWhereUnset()
		}
	})
}

// trackingOffWhereUnset reports false, as ESXi does, where the simulator leaves the flag unset.
func trackingOffWhereUnset() {
	for _, entity := range simulator.Map.All("VirtualMachine") {
		vm := entity.(*simulator.VirtualMachine)
		simulator.Map.WithLock(vm, func() {
			if vm.Config != nil && vm.Config.ChangeTrackingEnabled == nil {
				vm.Config.ChangeTrackingEnabled = types.NewBool(false)
			}
		})
	}
}

// issueChangeIDs gives each flat disk of a VM that tracks changes a new change ID.
func issueChangeIDs(ref types.ManagedObjectReference) {
	vm, ok := simulator.Map.Get(ref).(*simulator.VirtualMachine)
	if !ok {
		return
	}
	simulator.Map.WithLock(vm, func() {
		if !tracksChanges(vm) {
			return
		}
		for _, device := range vm.Config.Hardware.Device {
			if disk, ok := device.(*types.VirtualDisk); ok {
				if backing, ok := disk.Backing.(*types.VirtualDiskFlatVer2BackingInfo); ok {
					backing.ChangeId = fmt.Sprintf("52 %016x/%d", rand.Uint64(), len(issued)+1)
					issued[backing.ChangeId] = true
				}
			}
		}
	})
}

func tracksChanges(vm *simulator.VirtualMachine) bool {
	return vm.Config.ChangeTrackingEnabled != nil && *vm.Config.ChangeTrackingEnabled
}

// queryChangedDiskAreas answers as ESXi does when nothing has written to the disks: all of the
// disk from startOffset for "*", nothing for an ID it issued, a FileFault otherwise.
func queryChangedDiskAreas(w http.ResponseWriter, vmRef, snapshotRef types.ManagedObjectReference,
	deviceKey int32, startOffset int64, changeID string) {
	vm, _ := simulator.Map.Get(vmRef).(*simulator.VirtualMachine)
	snapshot, _ := simulator.Map.Get(snapshotRef).(*simulator.VirtualMachineSnapshot)
	var disk *types.VirtualDisk
	if vm != nil && snapshot != nil {
		for _, device := range snapshot.Config.Hardware.Device {
			if d, ok := device.(*types.VirtualDisk); ok && d.Key == deviceKey {
				disk = d
			}
		}
	}
	if disk == nil || !tracksChanges(vm) || (changeID != "*" && !issued[changeID]) {
		w.WriteHeader(http.StatusInternalServerError)
		var msg bytes.Buffer
		_ = xml.EscapeText(&msg, []byte("Error caused by file "+changeID))
		fmt.Fprintf(w, envelope, `<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>`+
			msg.String()+`</faultstring><detail><FileFaultFault xmlns="urn:vim25" xsi:type="FileFault">`+
			`<file>`+msg.String()+`</file></FileFaultFault></detail></soapenv:Fault>`)
		return
	}

	length := disk.CapacityInKB*1024 - startOffset
	areas := ""
	if changeID == "*" {
		areas = fmt.Sprintf("<changedArea><start>%d</start><length>%d</length></changedArea>", startOffset, length)
	}
	fmt.Fprintf(w, envelope, fmt.Sprintf(`<QueryChangedDiskAreasResponse xmlns="urn:vim25"><returnval>`+
		`<startOffset>%d</startOffset><length>%d</length>%s</returnval></QueryChangedDiskAreasResponse>`,
		startOffset, length, areas))
}
