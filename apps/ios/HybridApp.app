placeholder: stands in for the hybrid app's iOS simulator build
